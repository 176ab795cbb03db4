package com.jalvirix.listener;

public interface OnLifecycleListener {
    /**
     * The names carry the suffix 2 so they stay apart from the platform's own lifecycle methods.
     */
    public void onCreate2();

    public void onResume2();

    public void onPause2();

    public void onDestroy2();
}
