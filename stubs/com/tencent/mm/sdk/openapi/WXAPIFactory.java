// Stand-in for the WeChat open SDK's WXAPIFactory (old com.tencent.mm.sdk packaging), which no
// registry serves under this package. WeChat counts as not installed, so no payment can be made,
// unless a test calls setPaidForTests(true): then WeChat counts as installed with pay support and
// pays every pay request, as WeChat does once its user has paid: WeChat Pay sends its payment notice
// (the order's prepay id) to the merchant's server, the hospital server the app uses, at the notify
// path that server takes them on (NOTIFY_PATH), then WeChat starts the app's own result screen,
// <app package>.wxapi.WXPayEntryActivity, with a successful answer for handleIntent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalvirix.common.constants.ApiUrls;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WXAPIFactory {
    /** The lowest API level with which WeChat pays. */
    static final int PAY_SUPPORTED_API = 0x22000001;
    /** Where on the hospital server WeChat Pay's payment notices go. */
    public static final String NOTIFY_PATH = "/api/pay/wechatnotify";
    private static final String ERR_CODE = "errCode";
    private static boolean paid;

    /** For tests only. */
    public static void setPaidForTests(boolean value) {
        paid = value;
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return paid;
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean sendReq(final PayReq req) {
                if (paid) {
                    new Thread(() -> {
                        notifyPaid(req);
                        Intent result = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(ERR_CODE, 0);
                        new Handler(Looper.getMainLooper()).post(() -> context.startActivity(result));
                    }).start();
                }
                return paid;
            }

            @Override
            public int getWXAppSupportAPI() {
                return paid ? PAY_SUPPORTED_API : 0;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** WeChat Pay's notice to the hospital server that the order of the request's prepay id is paid. */
    private static void notifyPaid(PayReq req) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.baseHost + NOTIFY_PATH).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("prepayid=" + URLEncoder.encode(req.prepayId, "UTF-8")).getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // the server is not reached and learns nothing of the payment
        }
    }
}
