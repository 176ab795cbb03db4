// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Log switches of the library; DbUtils logs through d().
 */
public class LogUtils {

    public static boolean allowD = true;
    public static boolean allowI = true;
    public static boolean allowV = true;

    private LogUtils() {
    }

    public static void d(String content) {
        if (!allowD) {
            return;
        }
        StackTraceElement caller = OtherUtils.getCallerStackTraceElement();
        String className = caller.getClassName();
        Log.d(className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName(), content);
    }
}
