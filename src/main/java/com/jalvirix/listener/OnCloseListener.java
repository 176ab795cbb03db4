/*
 * Single-method callback with no arguments or result, invoked as onClose.
 */
package com.jalvirix.listener;

public interface OnCloseListener {
    public void onClose();
}
