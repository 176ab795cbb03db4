// Stand-in for the Tencent XG push SDK's XGPushConfig, which no registry serves. It keeps the
// settings and the token of the last successful registration.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static boolean debug;
    static long accessId;
    static String accessKey;
    static String token;

    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }

    /** Null until a registration has succeeded, and again after unregistering. */
    public static String getToken(Context context) {
        return token;
    }

    public static void setAccessId(Context context, long id) {
        accessId = id;
    }

    public static void setAccessKey(Context context, String key) {
        accessKey = key;
    }
}
