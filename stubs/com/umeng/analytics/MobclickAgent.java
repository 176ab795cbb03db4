// Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves. Calls are
// no-ops: nothing is recorded or sent.
package com.umeng.analytics;

public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
