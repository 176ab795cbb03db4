// Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves. Calls are
// no-ops: nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    /** Session pause; called from an activity's onPause. */
    public static void a(Context context) {
    }

    /** Session resume; called from an activity's onResume. */
    public static void b(Context context) {
    }

    /** Settings. */
    public static void d(Context context) {
    }

    public static void d(boolean enabled) {
    }

    public static void e(boolean enabled) {
    }
}
