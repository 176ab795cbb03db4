// Stand-in for the Umeng social SDK's CircleShareContent (WeChat Moments), which no registry serves.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {

    @Override
    public SHARE_MEDIA platform() {
        return SHARE_MEDIA.WEIXIN_CIRCLE;
    }
}
