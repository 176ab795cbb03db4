/*
 * Reports a status code with a message; codes 0 to 5 are declared here, from STATUS_IDLE through
 * STATUS_TIMEOUT.
 */
package com.jalvirix.listener;

public interface OnStatusChangeListener {
    public final static int STATUS_IDLE = 0;
    public final static int STATUS_LOADING = 1;
    public final static int STATUS_SUCCESS = 2;
    public final static int STATUS_FAILED = 3;
    public final static int STATUS_CANCELLED = 4;
    public final static int STATUS_TIMEOUT = 5;

    void onStatusChanged(int statusCode, String message);
}
