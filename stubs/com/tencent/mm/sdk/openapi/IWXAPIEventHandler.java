// Stand-in for the WeChat open SDK's IWXAPIEventHandler (old com.tencent.mm.sdk packaging), which
// no registry serves under this package.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    /** WeChat's answer to a request the app sent, delivered through handleIntent. */
    void onResp(BaseResp resp);
}
