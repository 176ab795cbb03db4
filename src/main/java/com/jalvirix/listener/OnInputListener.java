/*
 * Single callback that receives the input text as a string.
 */
package com.jalvirix.listener;

public interface OnInputListener {
    public void onInput(String text);
}
