// Stand-in for the WeChat open SDK's BaseResp (old com.tencent.mm.sdk packaging), which no registry
// serves under this package: WeChat's answer to a request, handed to the app's result screen.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    /** 0 when the request succeeded (for a payment: paid), otherwise WeChat's error code. */
    public int errCode;
}
