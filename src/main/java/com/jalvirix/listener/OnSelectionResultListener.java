/*
 * Reports success and a type; TYPE_SINGLE is 1, TYPE_MULTI is 2.
 */
package com.jalvirix.listener;

public interface OnSelectionResultListener {
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;

    public void onSelectionResult(boolean succeed, int type);
}
