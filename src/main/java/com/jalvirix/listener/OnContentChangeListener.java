/*
 * Four callbacks that each deliver one string: text, hint, error or warning.
 */
package com.jalvirix.listener;

public interface OnContentChangeListener {
    void onText(String text);

    void onHint(String hint);

    void onError(String error);

    void onWarning(String warning);
}
