package com.jalvirix.common.download;

/**
 * 下载进度回调，在下载线程中调用。下载完成时最后一次 onProgress 的 progress 等于 fileSize。
 */
public interface DownloadListener {

    /** fileSize 为 -1 表示服务器没有给出文件长度. */
    void onProgress(String url, int progress, int fileSize);

    /** errorCode 为 HTTP 状态码，网络或读写失败时为 DownloadTask.ERROR_IO. */
    void onError(String url, int errorCode);
}
