/*
 * Single-method callback with no arguments or result, invoked as onAction.
 */
package com.jalvirix.listener;

public interface OnActionListener {
    public void onAction();
}
