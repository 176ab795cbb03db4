// Stand-in for the Umeng social SDK's QQ handler (UMQQSsoHandler, obfuscated as sso.d), which no
// registry serves.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.h;

public class d_2 extends e_2 {
    public static final int REQUEST_CODE = 5658;
    final String appId;
    final String appKey;
    String targetUrl;

    public d_2(Activity activity, String appId, String appKey) {
        super(h.QQ, REQUEST_CODE);
        this.appId = appId;
        this.appKey = appKey;
    }

    /** Link that QQ shares open. */
    public void d(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
