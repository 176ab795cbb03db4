// Stand-in for the Umeng social SDK's UMSsoHandler, which no registry serves: a platform's sign-in
// and share handler; the platform handlers extend it.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
    protected SHARE_MEDIA platform;
    final int requestCode;

    protected UMSsoHandler(SHARE_MEDIA platform, int requestCode) {
        this.platform = platform;
        this.requestCode = requestCode;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** Adds this platform to the SDK. */
    public void i() {
        SocializeConfig.getSocializeConfig().a(this);
    }

    /** Result of the platform's sign-in screen. The stand-in opens none, so there is nothing to finish. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
