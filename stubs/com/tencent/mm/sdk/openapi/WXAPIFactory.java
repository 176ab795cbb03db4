// Stand-in for the WeChat open SDK's WXAPIFactory (old com.tencent.mm.sdk packaging), which no
// registry serves under this package. WeChat counts as not installed, so no payment can be made,
// unless a test calls setPaidForTests(true): then WeChat counts as installed with pay support and
// takes every pay request.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    /** The lowest API level with which WeChat pays. */
    static final int PAY_SUPPORTED_API = 0x22000001;
    private static boolean paid;

    /** For tests only. */
    public static void setPaidForTests(boolean value) {
        paid = value;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return paid;
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean sendReq(PayReq req) {
                return paid;
            }

            @Override
            public int getWXAppSupportAPI() {
                return paid ? PAY_SUPPORTED_API : 0;
            }
        };
    }
}
