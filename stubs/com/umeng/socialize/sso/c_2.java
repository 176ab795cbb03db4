// Stand-in for the Umeng social SDK's Sina Weibo handler (SinaSsoHandler, obfuscated as sso.c),
// which no registry serves.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.h;

public class c_2 extends e_2 {
    public static final int REQUEST_CODE = 5650;

    public c_2() {
        super(h.SINA, REQUEST_CODE);
    }
}
