package com.jalvirix.common.download;

import android.content.Context;

import com.jalvirix.common.constants.StorageConstants;

import java.io.File;

/**
 * 升级包下载：在后台线程中把文件下载到 StorageConstants.apkFilePath，进度和错误回调给 DownloadListener。
 */
public class FileDownloader {

    private DownloadTask task;

    /**
     * Each call replaces task, so cancel() only reaches the latest download; every download writes
     * to the same StorageConstants.apkFilePath.
     */
    public void download(Context context, String url, final DownloadListener listener) {
        task = DownloadTask.create(context, url);
        task.setCallback(new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(String path, int downloadedBytes, int totalBytes) {
                listener.onProgress(path, downloadedBytes, totalBytes);
            }

            @Override
            public void onDownloadComplete(String path) {
                // 完成已由最后一次 onProgress(progress == fileSize) 告知
            }

            @Override
            public void onDownloadError(String path, int error) {
                // Errors are passed on unchanged; there is no separate completion callback, so
                // listeners must rely on the last onProgress.
                listener.onError(path, error);
            }
        });
        task.start(new File(StorageConstants.apkFilePath), false);
    }

    /**
     * Does nothing before the first download.
     */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
