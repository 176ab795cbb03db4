/*
 * Single callback that receives the new index as an int.
 */
package com.jalvirix.listener;

public interface OnIndexChangeListener {
    public void onIndexChanged(int index);
}
