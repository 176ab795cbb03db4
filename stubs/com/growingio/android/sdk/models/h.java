// Stand-in for the GrowingIO SDK's obfuscated event base class h, which no registry serves;
// m.java extends it. The SDK's common fields are not rebuilt: the helpers add nothing.
package com.growingio.android.sdk.models;

import com.growingio.android.sdk.collection.af;

import org.json.JSONObject;

public abstract class h {
    private final af appState = new af();

    /** Event type. */
    public abstract String a();

    /** Event type as reported. */
    public String a_() {
        return a();
    }

    /** The event as JSON. */
    public abstract JSONObject c();

    /** Number of events carried. */
    public int i() {
        return 1;
    }

    protected af j() {
        return appState;
    }

    protected void a(JSONObject json) {
    }

    protected void b(JSONObject json) {
    }

    protected void c(JSONObject json) {
    }

    protected void a(JSONObject json, boolean withIndex) {
    }
}
