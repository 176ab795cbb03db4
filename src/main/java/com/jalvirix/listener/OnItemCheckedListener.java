/*
 * Single callback that gets an item index and its new checked state.
 */
package com.jalvirix.listener;

public interface OnItemCheckedListener {

    public void onItemChecked(int index, boolean isChecked);
}
