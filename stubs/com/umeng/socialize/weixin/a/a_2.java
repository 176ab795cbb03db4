// Stand-in for the Umeng social SDK's WeChat handler (UMWXHandler, obfuscated as weixin.a.a), which
// no registry serves. d(true) makes it the WeChat Moments handler.
package com.umeng.socialize.weixin.a;

import android.content.Context;

import com.umeng.socialize.bean.h;
import com.umeng.socialize.sso.e_2;

public class a_2 extends e_2 {
    public static final int REQUEST_CODE = 10086;
    final String appId;
    final String appSecret;

    public a_2(Context context, String appId, String appSecret) {
        super(h.WEIXIN, REQUEST_CODE);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Share to WeChat Moments instead of a chat. */
    public void d(boolean toCircle) {
        platform = toCircle ? h.WEIXIN_CIRCLE : h.WEIXIN;
    }
}
