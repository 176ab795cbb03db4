// Stand-in for the Umeng social SDK's UMQQSsoHandler, which no registry serves; the same handler as
// sso.d_2.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends d_2 {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }
}
