// Stand-in for the Tencent XG push SDK's notification callback (the SDK's own spelling), which no
// registry serves.
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {

    void handleNotify(XGNotifaction notifaction);
}
