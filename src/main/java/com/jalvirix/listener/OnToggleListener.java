/*
 * Single callback that gets the new on/off state as a boolean.
 */
package com.jalvirix.listener;

public interface OnToggleListener {
    public void onToggle(boolean isOn);
}
