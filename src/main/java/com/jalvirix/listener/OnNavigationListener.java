/*
 * Callback pair with no arguments: onPrevious and onNext.
 */
package com.jalvirix.listener;

public interface OnNavigationListener {
    public void onPrevious();

    public void onNext();
}
