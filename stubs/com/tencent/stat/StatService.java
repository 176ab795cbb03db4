// Stand-in for the Tencent MTA analytics SDK's StatService, which no registry serves. Calls are
// no-ops: nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
