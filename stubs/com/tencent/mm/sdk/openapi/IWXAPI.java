// Stand-in for the WeChat open SDK's IWXAPI (old com.tencent.mm.sdk packaging), which no registry
// serves under this package.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    void unregisterApp();

    /** True when WeChat took the request. */
    boolean sendReq(PayReq req);

    /** API level of the installed WeChat, 0 when it is not installed. */
    int getWXAppSupportAPI();

    /** Hands the answer WeChat started the app's result screen with to the handler; false if there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
