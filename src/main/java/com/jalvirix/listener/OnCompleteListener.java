/*
 * Single-method callback with no arguments or result, invoked as onComplete.
 */
package com.jalvirix.listener;

public interface OnCompleteListener {
    public void onComplete();
}
