/*
 * Reports a confirm outcome with a flag, text and a result code; RESULT_OK is 1 and RESULT_CANCEL
 * is 2.
 */
package com.jalvirix.listener;

public interface OnConfirmListener {
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;

    public void onConfirm(boolean isConfirm, int resultCode, String resultText);
}
