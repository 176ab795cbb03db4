// Stand-in for the Umeng social SDK's Sina Weibo handler, SinaSsoHandler, which no registry serves.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {
    public static final int REQUEST_CODE = 5650;

    public SinaSsoHandler() {
        super(SHARE_MEDIA.SINA, REQUEST_CODE);
    }
}
