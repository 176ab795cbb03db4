/*
 * Single callback that receives one message string.
 */
package com.jalvirix.listener;

public interface OnMessageListener {
    void onMessage(String message);
}
