// Stand-in for the Alipay SDK's PayTask, which no registry serves. Without the Alipay app or
// service no payment is made: payV2 answers "6001" (cancelled), unless a test calls
// setPaidForTests(true): then Alipay pays the order the order string names (out_trade_no), as it
// does once its user has paid: Alipay sends its payment notice (the order's number) to the
// merchant's server, the hospital server the app uses, at the notify path that server takes them
// on (NOTIFY_PATH), and payV2 answers "9000" (paid) with the payment's result, which names the
// order too.
package com.alipay.sdk.app;

import android.app.Activity;

import com.jalvirix.common.constants.ApiUrls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Where on the hospital server Alipay's payment notices go. */
    public static final String NOTIFY_PATH = "/api/pay/alipaynotify";
    private static boolean paid;

    /** For tests only. */
    public static void setPaidForTests(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    /** The map is mutable, as callers edit it: keys resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String orderNo = "";
        for (String pair : orderInfo.split("&")) {
            if (pair.startsWith("out_trade_no=")) {
                orderNo = pair.substring("out_trade_no=".length());
            }
        }
        if (paid) {
            notifyPaid(orderNo);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\""
                + orderNo + "\"}}" : "");
        result.put("memo", paid ? "" : "用户取消");
        return result;
    }

    /** Alipay's notice to the hospital server that the order of that number is paid. */
    private static void notifyPaid(String orderNo) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.baseHost + NOTIFY_PATH).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("out_trade_no=" + URLEncoder.encode(orderNo, "UTF-8")).getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // the server is not reached and learns nothing of the payment
        }
    }
}
