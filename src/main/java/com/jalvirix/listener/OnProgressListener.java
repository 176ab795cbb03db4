/*
 * Single callback reporting a size as a long, with a completion flag.
 */
package com.jalvirix.listener;

public interface OnProgressListener {
    void onProgress(boolean isComplete, long size);
}
