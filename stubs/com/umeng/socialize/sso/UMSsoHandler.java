// Stand-in for the Umeng social SDK's UMSsoHandler, which no registry serves: a platform's sign-in
// and share handler. sso.e_2 is the same class under its obfuscated name; the platform handlers
// extend that.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.h;

public abstract class UMSsoHandler {
    protected h platform;
    final int requestCode;

    protected UMSsoHandler(h platform, int requestCode) {
        this.platform = platform;
        this.requestCode = requestCode;
    }

    public h getPlatform() {
        return platform;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** Adds this platform to the SDK. */
    public void i() {
        SocializeConfig.getSocializeConfig().a((e_2) this);
    }

    /** Result of the platform's sign-in screen. The stand-in opens none, so there is nothing to finish. */
    public void a(int requestCode, int resultCode, Intent data) {
    }
}
