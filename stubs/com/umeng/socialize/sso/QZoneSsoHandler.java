// Stand-in for the Umeng social SDK's QZoneSsoHandler, which no registry serves; the same handler
// as sso.b_2.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends b_2 {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }
}
