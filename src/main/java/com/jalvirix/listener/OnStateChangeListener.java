/*
 * Callback pair with no arguments: onStart and onStop.
 */
package com.jalvirix.listener;

public interface OnStateChangeListener {
    public void onStart();

    public void onStop();
}
