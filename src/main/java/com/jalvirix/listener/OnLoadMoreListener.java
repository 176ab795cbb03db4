/*
 * Single-method callback with no arguments or result, invoked as onLoadMore.
 */
package com.jalvirix.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
