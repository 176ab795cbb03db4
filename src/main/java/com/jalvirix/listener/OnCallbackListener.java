/*
 * Single-method callback with no arguments or result, invoked as onCallback.
 */
package com.jalvirix.listener;

public interface OnCallbackListener {
    public void onCallback();
}
