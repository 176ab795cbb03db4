// Stand-in for the Umeng analytics SDK's obfuscated agent class (com.umeng.a.c), which no registry
// serves. Every call is a no-op: nothing is recorded or sent.
package com.umeng.a;

import android.content.Context;

public class c_2 {

    /** Page start. */
    public static void a(String page) {
    }

    /** Page end. */
    public static void b(String page) {
    }

    /** Session resume. */
    public static void a(Context context) {
    }

    /** Session pause. */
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
