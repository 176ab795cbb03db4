// Stand-in for the Umeng social SDK's UMSsoHandler under its obfuscated name sso.e, which no
// registry serves.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.h;

public abstract class e_2 extends UMSsoHandler {

    protected e_2(h platform, int requestCode) {
        super(platform, requestCode);
    }
}
