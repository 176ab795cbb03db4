/*
 * Single callback that receives a result string.
 */
package com.jalvirix.listener;

public interface OnResultListener {
    void onResult(String result);
}
