// Stand-in for the GrowingIO SDK's obfuscated app-state class af, which no registry serves:
// a() gives this process's session id, b() the app's package name ("" before the SDK starts).
package com.growingio.android.sdk.collection;

import java.util.UUID;

public class af {
    private static final String SESSION_ID = UUID.randomUUID().toString();

    public static String a() {
        return SESSION_ID;
    }

    public String b() {
        return GrowingIO.appContext == null ? "" : GrowingIO.appContext.getPackageName();
    }
}
