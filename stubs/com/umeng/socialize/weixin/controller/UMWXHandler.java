// Stand-in for the Umeng social SDK's WeChat handler, UMWXHandler, which no registry serves.
// d(true) makes it the WeChat Moments handler.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public static final int REQUEST_CODE = 10086;
    final String appId;
    final String appSecret;

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(SHARE_MEDIA.WEIXIN, REQUEST_CODE);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Share to WeChat Moments instead of a chat. */
    public void d(boolean toCircle) {
        platform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }
}
