// Stand-in for the Umeng social SDK's QZoneSsoHandler, which no registry serves.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {
    public static final int REQUEST_CODE = 5657;
    final String appId;
    final String appKey;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(SHARE_MEDIA.QZONE, REQUEST_CODE);
        this.appId = appId;
        this.appKey = appKey;
    }
}
