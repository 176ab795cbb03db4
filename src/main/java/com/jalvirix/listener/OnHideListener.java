/*
 * Single-method callback with no arguments or result, invoked as onHide.
 */
package com.jalvirix.listener;

public interface OnHideListener {
    public void onHide();
}
