/*
 * Three per-item callbacks keyed by index: detail with text, update with status and text, action
 * with type.
 */
package com.jalvirix.listener;

public interface OnItemOperationListener {

    public void onItemDetail(int index, String text);

    public void onItemUpdate(int index, String status, String text);

    public void onItemAction(int index, int type, String text);
}
