// Stand-in for the Umeng social SDK's WeiXinShareContent, which no registry serves.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.h;
import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {

    @Override
    public h platform() {
        return h.WEIXIN;
    }
}
