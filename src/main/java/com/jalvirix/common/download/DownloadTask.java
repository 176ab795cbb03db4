package com.jalvirix.common.download;

import android.content.Context;

import com.jalvirix.common.log.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 单个文件的下载任务：在后台线程中先下载到"文件名.tmp"，完成后改名为文件名。
 * fileMode 为 1 时，已有的临时文件用 Range 请求断点续传。回调中的 path 是下载地址。
 */
public class DownloadTask {
    private static final String TAG = "DownloadTask";
    /** 网络或文件读写失败的错误码 */
    public static final int ERROR_IO = -1;

    /**
     * One client shared by all tasks, so they share its connection pool and threads.
     */
    static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private DownloadCallback callback;
    private volatile Call call;
    private volatile boolean cancelled = false;

    public interface DownloadCallback {
        void onDownloadProgress(String path, int downloadedBytes, int totalBytes);

        void onDownloadComplete(String path);

        void onDownloadError(String path, int error);
    }

    private DownloadTask(String url) {
        this.url = url;
    }

    public static DownloadTask create(Context context, String url) {
        return new DownloadTask(url);
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /** 下载到 downloadHome 下，文件名取下载地址最后一个"/"之后的部分. */
    public void start(File downloadHome, int fileMode) {
        // The name is everything after the last '/', for example ".../files/report.pdf" gives
        // "report.pdf".
        start(new File(downloadHome, url.substring(url.lastIndexOf('/') + 1)), fileMode == 1);
    }

    void start(final File target, boolean resume) {
        final File tmp = new File(target.getPath() + ".tmp");
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A zero-length or missing temp file sends no Range, so the download starts from the
        // beginning.
        final long existing = resume && tmp.exists() ? tmp.length() : 0;
        Request.Builder builder = new Request.Builder().url(url);
        if (existing > 0) {
            builder.header("Range", "bytes=" + existing + "-");
        }
        LogManager.logTrace(TAG, " start : " + url + " -> " + target + " from " + existing);
        call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!cancelled) {
                    // call.cancel() also lands here with an IOException, and the cancelled flag
                    // keeps it silent.
                    callback.onDownloadError(url, ERROR_IO);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A Range beyond the end of the file comes back as 416 and is reported
                        // here. The temp file is kept.
                        callback.onDownloadError(url, response.code());
                        return;
                    }
                    // 服务器不支持 Range 时返回200和整个文件，从头写
                    boolean append = existing > 0 && response.code() == 206;
                    long done = append ? existing : 0;
                    ResponseBody body = response.body();
                    long length = body.contentLength();
                    // For example, 1000 bytes on disk plus a 206 reply with 500 bytes gives total
                    // 1500. Sizes must stay below 2 GB for the int casts to hold.
                    int total = length < 0 ? -1 : (int) (done + length);
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(tmp, append);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (cancelled) {
                                // Leaves the partial temp file (closed by the finally) for a later
                                // resume, and reports nothing.
                                return;
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            // The exact final count is held back so that it is reported once,
                            // after the rename succeeds.
                            if (done != total) {
                                callback.onDownloadProgress(url, (int) done, total);
                            }
                        }
                    } finally {
                        out.close();
                    }
                    // renameTo is not guaranteed to replace an existing file, so the old target is
                    // removed first.
                    target.delete();
                    if (!tmp.renameTo(target)) {
                        callback.onDownloadError(url, ERROR_IO);
                        return;
                    }
                    callback.onDownloadProgress(url, (int) done, (int) done);
                    callback.onDownloadComplete(url);
                } catch (IOException e) {
                    if (!cancelled) {
                        callback.onDownloadError(url, ERROR_IO);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /** 取消后不再回调；已下载的临时文件保留，用于断点续传. */
    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }
}
