/*
 * Single-method callback with no arguments or result, invoked as onCancel.
 */
package com.jalvirix.listener;

public interface OnCancelListener {
    public void onCancel();
}
