/*
 * Wraps OkHttp for the app's API calls. Each request method builds a fresh client, turns params
 * into a URL-encoded form string with buildQueryString, adds headers through buildHeaders, and
 * then either runs the call on the calling thread or enqueues it. The sync variants check
 * isSuccessful themselves and route the result to the HttpCallback. getAsync and postAsync wrap
 * the callback: they drop cancellations silently and show a network toast for known connection
 * errors before passing the failure on. postMultipart and postFile enqueue the caller's callback
 * directly. The Call is returned so callers can cancel it, but methods that catch setup errors
 * return null when the error comes before newCall.
 */
package com.jalvirix.api;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.ImageCompressor;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 类功能描述:基于 OKhttp 的请求封装
 */

public class HttpHelper {

    // 回传字段中含有的特殊字符
    public static final String AMPERSAND_ENCODED = "%26";
    /**
     * %26 and %3d are the percent-encoded forms of '&' and '='.
     */
    public static final String EQUALS_ENCODED = "%3d";
    // 取消
    public static final String CANCELED_MESSAGE = "Canceled";
    // 连接
    public static final String CONNECT_FAILED_MESSAGE = "connect failed";
    /**
     * These fragments are matched against IOException messages in the async failure handlers to
     * choose which toast, if any, to show.
     */
    public static final String FAILED_TO_CONNECT_MESSAGE = "Failed to connect";
    public static final String ECONNREFUSED_MESSAGE = "ECONNREFUSED";
    public static final String NO_ADDRESS_MESSAGE = "No address associated with hostname";
    public static final String ZERO_CODE = "0";
    private static final String TAG = "HttpHelper";
    // POST 需要传送的参数的类型
    private static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Blocks the calling thread, so it must not run on the main thread. The params go in the URL
     * query string.
     */
    public static Call getSync(String url, Map<String, String> headers, Map<String, String> params, final HttpCallback callback) throws Exception {
        LogManager.logDebug(TAG, "get Sync: " + url);
        // A null url fails here with a clear message rather than inside the request builder.
        if (url == null) {
            throw new NullPointerException("url has null.");
        }
        OkHttpClient client = createClient();
        String sql = buildQueryString(params);
        // The query string is appended only for non-null params; an empty map still adds a bare
        // trailing '?'.
        if (params != null) {
            url = url + "?" + sql;
        }
        Request.Builder builder = new Request.Builder().url(url).headers(buildHeaders(headers));
        builder.get();
        Call call = client.newCall(builder.build());
        // execute blocks until the response arrives or a createClient timeout fires. Its
        // IOException propagates to the caller instead of reaching the callback.
        Response response = call.execute();
        LogManager.logDebug(TAG, "get Sync: " + url + " respose : " + response);
        // Only 2xx responses reach onResponse; any other status becomes an IOException whose
        // message holds the url and the response.
        if (response.isSuccessful()) {
            callback.onResponse(call, response);
        } else {
            callback.onFailure(call, new IOException(url + "request exception " + response));
        }
        return call;
    }

    public static Call getAsync(String url, Map<String, String> headers, Map<String, String> params, final HttpCallback callback) {
        LogManager.logDebug(TAG, "get Async : " + url);
        if (url == null) {
            throw new NullPointerException("url has null.");
        }
        Call call = null;
        try {
            OkHttpClient client = createClient();
            // GET 请求,拼接参数信息
            if (params != null) {
                url = url + "?" + buildQueryString(params);
            }
            LogManager.logDebug(TAG, "url : " + url);
            Request request = new Request.Builder().url(url).headers(buildHeaders(headers)).get().build();
            call = client.newCall(request);
            // The handlers below run on OkHttp's dispatcher threads, not on the caller's thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        // 取消连接
                        if (msg.equals(CANCELED_MESSAGE)) {
                            return;
                        } else if (msg.equals(CONNECT_FAILED_MESSAGE) || msg.contains(FAILED_TO_CONNECT_MESSAGE)
                                || msg.contains(NO_ADDRESS_MESSAGE)) {
                            // The toast is shown in addition to the callback below, not instead of
                            // it. Messages that match none of the fragments get no toast.
                            ToastUtils.showToastRes(MyApplication.getAppContext(), R.string.toast_check_network, Toast.LENGTH_SHORT);
                        } else if (msg.contains(ECONNREFUSED_MESSAGE)) {
                            ToastUtils.showToastRes(MyApplication.getAppContext(), R.string.toast_check_econnrefuse, Toast.LENGTH_SHORT);
                        }
                    }
                    callback.onFailure(call, e);

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Every HTTP status arrives here, so callers must check response.isSuccessful
                    // themselves, unlike with getSync.
                    callback.onResponse(call, response);

                }
            });
        } catch (Exception e) {
            // Catches setup errors such as a malformed url. The callback is not told, and the
            // method returns null.
            e.printStackTrace();
            LogManager.logError(TAG, " url error!");
        }
        return call;
    }

    /**
     * 非异步请求
     */
    public static Call postSync(String url, Map<String, String> headers, Map<String, String> params, final HttpCallback callback) {
        LogManager.logDebug(TAG, "postSync : " + url);

        Call call = null;
        try {
            OkHttpClient client = createClient();
            String sql = buildQueryString(params);
            LogManager.logDebug(TAG, "postSync : " + url + " sql = " + sql);
            // The form body is the buildQueryString output; null params give an empty body.
            RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, sql);
            Request request = new Request.Builder().url(url).headers(buildHeaders(headers)).post(body).build();
            call = client.newCall(request);

            Response response = call.execute();
            if (response.isSuccessful()) {
                callback.onResponse(call, response);
            } else {
                callback.onFailure(call, new IOException(url + "request exception" + response));
            }
        } catch (IOException e) {
            // Only IOException is caught, which includes UnsupportedEncodingException from
            // buildQueryString. If it is thrown before newCall, the callback receives a null call.
            e.printStackTrace();
            LogManager.logError(TAG, " url error!");
            callback.onFailure(call, e);
        }
        return call;
    }

    public static Call postMultipart(String url, Map<String, String> params, File f, String name, HttpCallback callback) throws Exception {
        LogManager.logDebug(TAG, "postFile : " + url);
        // params must also be non-null, because its entrySet is iterated below without a check.
        if (url == null || f == null) {
            throw new NullPointerException("message has null.");
        }
        LogManager.logDebug(TAG, "postFile : " + url);

        MediaType mMediaTypeImage = MediaType.parse("image/*");
        OkHttpClient client = createClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // 拼接传送的参数
        for (Map.Entry<String, String> entry : params.entrySet()) {
            LogManager.logDebug(TAG, " postMultipart " + entry.getKey() + " v : " + entry.getValue());
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // 超过 5M 的图片先压缩
        if (f.length() > 5 * 1024 * 1024) {
            // Files over 5 * 1024 * 1024 = 5,242,880 bytes are swapped for the compressed file
            // ImageCompressor writes. Smaller files are sent as they are.
            ImageCompressor compress = new ImageCompressor();
            File file = compress.compressToFile(MyApplication.getAppContext(), Uri.parse("file://" + f.getAbsolutePath()), f).outputFile;
            f = file;
        }
        String fileName = f.getAbsolutePath();
        // The suffix is whatever follows the last '.' of the path. For /a/b/photo.jpg with name
        // avatar, the part is named avatar.jpg. A path with no dot gives -1 here, so the whole
        // path becomes the suffix.
        int startIdx = fileName.lastIndexOf(".");
        String suffix = fileName.substring(startIdx + 1, fileName.length());
        RequestBody fileBody = RequestBody.create(mMediaTypeImage, f);
        builder.addFormDataPart("image", name + "." + suffix, fileBody);
        RequestBody body = builder.build();
        Map<String, String> tmp = new HashMap<String, String>();
        // No caller headers are accepted here; only this Content-Type and the Authorization entry
        // from buildHeaders are sent.
        tmp.put("Content-Type", "multipart/form-data");
        Request request = new Request.Builder().headers(buildHeaders(tmp)).url(url).post(body).build();
        Call call = client.newCall(request);

        // The caller's callback is enqueued directly, so it also receives cancellations and gets
        // no toast handling.
        call.enqueue(callback);
        return call;
    }

    public static Call postFile(String url, Map<String, String> headers, String key, File f, HttpCallback callback) throws Exception {
        LogManager.logDebug(TAG, "postFile : " + url);
        if (url == null || key == null || f == null) {
            throw new NullPointerException("message has null.");
        }
        Call call = null;
        try {
            OkHttpClient client = createClient();
            // The raw file bytes form the whole request body, labelled with the form media type.
            RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, f);
            Request request = new Request.Builder().url(url).headers(buildHeaders(headers)).post(body).build();
            call = client.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logError(TAG, " url error!");
            // Setup failures reach the callback wrapped in an IOException, with a null call if
            // newCall was not reached.
            callback.onFailure(call, new IOException(e));
        }
        return call;
    }

    public static Call postAsync(String url, Map<String, String> headers, Map<String, String> params, final HttpCallback callback) {
        LogManager.logDebug(TAG, "postSync : " + url);
        // Unlike postSync, postAsync refuses null params.
        if (url == null || params == null) {
            throw new NullPointerException("message has null.");
        }
        Call call = null;
        try {
            OkHttpClient client = createClient();
            String sql = buildQueryString(params);
            LogManager.logDebug(TAG, "postSync : " + url + " sql = " + sql);
            RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, sql);
            Request request = new Request.Builder().url(url).headers(buildHeaders(headers)).post(body).build();
            LogManager.logDebug(TAG, "postSync : " + url + " jsonObject : " + sql);
            call = client.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        // 因取消发出的
                        if (msg.contains(CANCELED_MESSAGE)) {
                            return;
                        } else if (msg.contains(CONNECT_FAILED_MESSAGE) || msg.contains(FAILED_TO_CONNECT_MESSAGE)
                                || msg.contains(NO_ADDRESS_MESSAGE)) {
                            ToastUtils.showToastRes(MyApplication.getAppContext(), R.string.toast_check_network, Toast.LENGTH_SHORT);

                        } else if (msg.contains(ECONNREFUSED_MESSAGE)) {
                            ToastUtils.showToastRes(MyApplication.getAppContext(), R.string.toast_check_econnrefuse, Toast.LENGTH_SHORT);
                        }
                    }
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in getAsync, non-2xx responses also arrive here unfiltered.
                    callback.onResponse(call, response);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logError(TAG, " url error!");
            callback.onFailure(call, new IOException(e));
        }
        return call;
    }

    //获取okhttpclient
    private static OkHttpClient createClient() {
        // A new client is built for every request: 15 s to connect, 20 s per read and 30 s per
        // write. No client is reused between calls.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(30, TimeUnit.SECONDS).build();
        return client;
    }

    //构建请求头
    private static Headers buildHeaders(Map<String, String> headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers == null) {
            // A null map is replaced so that Authorization can always be added. A non-null map is
            // modified in place, so the caller's map keeps the entry afterwards.
            headers = new HashMap<>();
        }
        // put overwrites any Authorization the caller supplied. The value is JSON text with client
        // id, token, request type and the app version name, read from the context on every call.
        headers.put("Authorization", "{\"client_id\":\"YOUR_CLIENT_ID\",\"token\":\"\", \"requesttype\":\"2\", \"requestversion\":\"" + CommonUtils.getVersionName(MyApplication.getAppContext()) + "\"}");
        for (Map.Entry<String, String> item : headers.entrySet()) {
            builder.add(item.getKey(), item.getValue());
        }
        return builder.build();
    }

    // 对参数进行编码
    private static String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException {
        List<String> vlist = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // 遍历参数
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and non-empty values are URL-encoded as UTF-8, so {areaname: "a b&c"}
                // becomes areaname=a+b%26c.
                String k = URLEncoder.encode(entry.getKey(), "utf-8");
                if (!TextUtils.isEmpty(entry.getValue())) {
                    String v = URLEncoder.encode(entry.getValue(), "utf-8");
                    vlist.add(k + "=" + v);
                } else {
                    // Empty values skip encoding. An empty string gives "k=", and a null value
                    // gives "k=null" through string concatenation.
                    vlist.add(k + "=" + entry.getValue());
                }
            }
        }
        // Pairs are joined with '&' and none follows the last, e.g. two entries give a=1&b=2. The
        // order is the map's iteration order.
        for (int i = 0; i < vlist.size(); i++) {
            sb.append(vlist.get(i));
            if (i != vlist.size() - 1) {
                sb.append("&");
            }
        }
        LogManager.logDebug(TAG, "parseParams : " + sb.toString());
        return sb.toString();
    }

    /**
     * The app's form of okhttp's Callback, so the same object can be queued with enqueue.
     */
    public interface HttpCallback extends Callback {
        @Override
        void onFailure(Call call, IOException e);

        @Override
        void onResponse(Call call, Response response) throws IOException;
    }
}
