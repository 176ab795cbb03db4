/*
 * Single-method callback with no arguments or result, invoked as onRefresh.
 */
package com.jalvirix.listener;

public interface OnRefreshListener {
    void onRefresh();
}
