/*
 * Single-method callback with no arguments or result, invoked as onShow.
 */
package com.jalvirix.listener;

public interface OnShowListener {
    public void onShow();
}
