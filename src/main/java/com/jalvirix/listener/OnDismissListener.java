/*
 * Single-method callback with no arguments or result, invoked as onDismiss.
 */
package com.jalvirix.listener;

public interface OnDismissListener {
    public void onDismiss();
}
