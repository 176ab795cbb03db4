/*
 * Single callback that delivers a message, an int value and a flag.
 */
package com.jalvirix.listener;

public interface OnSelectItemListener {
    void onSelectItem(String message, int value, boolean flag);
}
