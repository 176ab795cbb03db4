// Stand-in for the Umeng social SDK's QQ handler, UMQQSsoHandler, which no registry serves.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
    public static final int REQUEST_CODE = 5658;
    final String appId;
    final String appKey;
    String targetUrl;

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QQ, REQUEST_CODE);
        this.appId = appId;
        this.appKey = appKey;
    }

    /** Link that QQ shares open. */
    public void d(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
