// Stand-in for the Umeng social SDK's QZone handler (QZoneSsoHandler, obfuscated as sso.b), which
// no registry serves.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.h;

public class b_2 extends e_2 {
    public static final int REQUEST_CODE = 5657;
    final String appId;
    final String appKey;

    public b_2(Activity activity, String appId, String appKey) {
        super(h.QZONE, REQUEST_CODE);
        this.appId = appId;
        this.appKey = appKey;
    }
}
