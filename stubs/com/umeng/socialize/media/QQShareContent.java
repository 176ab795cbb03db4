// Stand-in for the Umeng social SDK's QQShareContent, which no registry serves.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {

    @Override
    public SHARE_MEDIA platform() {
        return SHARE_MEDIA.QQ;
    }
}
