// Stand-in for the Umeng social SDK's QQShareContent, which no registry serves.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.h;

public class QQShareContent extends BaseShareContent {

    @Override
    public h platform() {
        return h.QQ;
    }
}
