// Stand-in for the Alipay SDK's PayTask, which no registry serves. Without the Alipay app or
// service no payment is made: payV2 answers "6001" (cancelled), unless a test calls
// setPaidForTests(true): then it answers "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean paid;

    /** For tests only. */
    public static void setPaidForTests(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    /** The map is mutable, as callers edit it: keys resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", paid ? "" : "用户取消");
        return result;
    }
}
