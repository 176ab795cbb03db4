// Stand-in for the GrowingIO SDK's entry point, which no registry serves. Starting it only keeps
// the application context and configuration; no data is collected or sent.
package com.growingio.android.sdk.collection;

import android.content.Context;

public class GrowingIO {
    static Context appContext;
    static Configuration configuration;

    public static void startWithConfiguration(Context context, Configuration config) {
        appContext = context.getApplicationContext();
        configuration = config;
    }
}
