/*
 * Single-method callback with no arguments or result, invoked as onFinish.
 */
package com.jalvirix.listener;

public interface OnFinishListener {
    void onFinish();
}
