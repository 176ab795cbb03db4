// Stand-in for the WeChat open SDK's PayReq (old com.tencent.mm.sdk packaging), which no registry
// serves under this package.
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
