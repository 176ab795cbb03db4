/*
 * Single callback that receives the selected string.
 */
package com.jalvirix.listener;

/**
 * @Description 选取条目后的监听事件
 */

public interface OnSelectListener {
    void onSelect(String selectedString);
}
