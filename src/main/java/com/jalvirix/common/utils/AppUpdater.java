/*
 * Checks over Wi-Fi whether the server offers a newer app version, and downloads the new APK
 * either silently or with visible progress. Once a visible download finishes and the package
 * passes a signature check, it launches the system installer. One shared instance holds the
 * download state: the downloading flag, the last reported and current percentages, the update mode
 * and the notification. startDownload resets that state and the downloader callbacks update it.
 * Progress updates and the delayed install step are posted to the handler from MyApplication, and
 * cancelDownload drops every pending post and the notification with id 0. checkForUpdate sets the
 * static apkUrl, and both download paths read it.
 */
package com.jalvirix.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.DeviceUtils;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.download.DownloadListener;
import com.jalvirix.common.download.FileDownloader;
import com.jalvirix.ui.MyApplication;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * 软件更新
 */
public class AppUpdater {

    private static final String logTag = "UpdateHelper";
    /** 默认模式：只显示通知栏. */
    private static final int defaultMode = 0;
    /** 升级包APK的存储路径 */
    private static final String apkPath = StorageConstants.apkFilePath;
    /** 最近一次更新的已下载进度. */
    private int lastNotifiedProgress = 0;
    /** 当前更新模式. */
    private int updateMode;
    /** 已下载进度. */
    private int downloadProgress;
    /** 新版本APK的下载地址 */
    public static String apkUrl = "http://download.example/app/app_release.apk";
    /** 是否正在下载标记. */
    private boolean downloading = false;
    /** android 通知 */
    Notification notification;
    /**
     * Runnables posted here carry progress updates and the delayed install step; cancelDownload
     * removes all of them at once.
     */
    private Handler handler = MyApplication.getMainHandler();
    private static AppUpdater instance;
    private Context context = MyApplication.getAppContext();
    private NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private FileDownloader fileDownloader = new FileDownloader();

    /**
     * Creates the instance on the first call and returns that same one afterwards, so every caller
     * shares one download state.
     */
    public static AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    /**
     * 检查更新
     * 步骤一：判断WiFi网络是否打开，将当前版本传给服务器，返回参数为json
     * 步骤二：isnewversion 值为1的时候表示有新版本，获取当前服务器的VersionCode与原来保存的VersionCode进行对比，来确认是否已经下载
     * 步骤三：记录服务器返回的新版本下载地址，并在后台下载
     */
    public void checkForUpdate() {
        // Skips the whole check unless Wi-Fi is connected, so no version request and no background
        // download happen on other networks.
        if (!NetworkUtils.isWifiConnected(context)) {
            // 不是wifi的网络
            LogManager.logDebug(logTag, " wifi is not enable .");
            return;
        }
        String currentVersion = CommonUtils.getVersionName(context);
        //执行网络请求检查软件更新，并将请求结果判断是否更新
        BaseApi baseApi = new BaseApi();
        UserApi userApi = (UserApi) baseApi.resolveApi(BaseApi.ApiType.USER);
        userApi.checkAppVersion(currentVersion, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
                  LogManager.logError(logTag, "请求更新失败＝ request : "+request.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                  LogManager.logDebug(logTag, "检测新版本返回实体为＝"+str);
                if (JsonParseUtil.isStatusOk(str)) {
                    // Fields of the nested data object are read only after the status check above
                    // passes.
                    JSONObject json = JsonParseUtil.parseJsonObject(JsonParseUtil.parseJsonObject(str).optString("data"));      //data部分的json
                    if (json.optInt("isnewversion") == 1) {  //如果返回的新版本标志为1，就从json中提取版本号和下载地址
                        String newVersionCode = json.optString("releaseversion");
                        String oldVersionCode = getSavedVersionCode(context);
                        // Compares the server's releaseversion with the versionCode of the APK
                        // already stored at apkPath. A null saved code lets the download go ahead,
                        // while equal codes mean that version is already on disk, so nothing is
                        // fetched.
                        if (oldVersionCode == null || !oldVersionCode.equals(newVersionCode)) {   //如果本地升级包的版本号与最新版本号不同
                            File file = new File(apkPath);
                            if (file.exists()) {
                                boolean bool = file.delete(); // 存在旧apk就删除
                                LogManager.logDebug(logTag, " the old apk has delete : " + bool);
                            }
                            final String downloadUrl = json.optString("download");
                            LogManager.logDebug(logTag, "新版本APK的 download url : " + downloadUrl);
                            // Stored in the static field because both download methods read apkUrl
                            // instead of taking it as an argument; a later startDownload fetches
                            // from this same address.
                            apkUrl = downloadUrl;
                            downloadApkInBackground();
                        }
                    }
                }
            }
        });
    }

    /** 获取本地升级包版本Code. */
    public String getSavedVersionCode(@NonNull Context cxt) {
        // The cast assumes DeviceUtils stores the versionCode entry as a String; a missing entry
        // gives null, which checkForUpdate treats as no saved package.
        Map map = DeviceUtils.getApkVersionInfo(cxt, apkPath);
        String savedVersionCode = (String) map.get("versionCode");
        return savedVersionCode;
    }

    /** 后台下载. */
    private void downloadApkInBackground() {
        // Marks a download as running and sets enableCrashReport. Only onError below clears them,
        // and this listener ignores progress, so this path shows nothing and installs nothing.
        downloading = true;
        lastNotifiedProgress = 0;
        downloadProgress = 0;
        FeatureFlags.enableCrashReport = true;

        // 不管何种模式，都在后台下载
        fileDownloader.download(context, apkUrl, new DownloadListener() {
            @Override
            public void onProgress(String url, int progress, int fileSize) {
            }

            @Override
            public void onError(String url, int errorCode) {
                FeatureFlags.enableCrashReport = false;
                downloading = false;
            }
        });
    }

    /**
     * 下载APK
     * 
     * @param mode
     *            更新界面的模式：0 只显示通知栏；1 通过回调更新下载进度。
     */
    public void startDownload(int mode) {
        // Both percentages start again from 0, so the 5-point throttle in
        // downloadWithProgressUpdates begins afresh for each download.
        updateMode = mode;
        downloading = true;
        lastNotifiedProgress = 0;
        downloadProgress = 0;

        // Mode 0 shows the notification first because the progress runnable writes into
        // notification.contentView, which would otherwise be null. Mode 1 reports through
        // CallbackDispatcher instead, and any other value records the mode but starts no download.
        if (mode == 0) {
            showDownloadNotification(); // 仅显示通知栏时,需要先显示通知栏
            downloadWithProgressUpdates();
        } else if (mode == 1) {
            // 此模式通过回调更新进度，不显示通知栏
            downloadWithProgressUpdates();
        }
        FeatureFlags.enableCrashReport = true;
    }

    /** 取消下载 */
    public void cancelDownload() {
        // Resets the state fields before stopping the transfer. removeCallbacksAndMessages(null)
        // then drops every queued post on the handler, including a pending delayed install, and
        // cancel(0) removes the mode 0 notification.
        downloading = false;
        lastNotifiedProgress = 0;
        downloadProgress = 0;
        FeatureFlags.enableCrashReport = false;

        fileDownloader.cancel();
        handler.removeCallbacksAndMessages(null);
        notificationManager.cancel(0);

    }

    /** 显示开始下载的通知. */
    private void showDownloadNotification() {
        long when = System.currentTimeMillis();
        // Uses id 0, the same id that progress updates re-notify and that the completion and
        // cancel paths remove.
        notification = new Notification(R.mipmap.ic_launcher_p_341100_000, "开始下载", when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);
        view.setTextViewText(R.id.name, "示例应用正在下载...");

        notification.contentView = view;

        notificationManager.notify(0, notification);

    }

    /**
     * 下载文件并更新下载进度
     */
    private void downloadWithProgressUpdates() {
        fileDownloader.download(context, apkUrl, new DownloadListener() {
            @Override
            public void onProgress(String url, int progress, final int fileSize) {

                // Turns bytes received into a whole percentage with float division: 512000 of
                // 2048000 bytes gives 0.25 × 100 = 25. When fileSize is 0, the quotient is NaN for
                // progress 0 or Infinity otherwise, which the int cast turns into 0 or
                // Integer.MAX_VALUE.
                downloadProgress =(int) ((progress/(float)fileSize) * 100);
                Log.i("salon", " progress : " + downloadProgress + " downloadProgress : " + lastNotifiedProgress + " size : " + progress + " fileSize : " + fileSize);
                // Throttles UI work to steps of at least 5 points: with 20 last shown, 24 posts
                // nothing and 25 posts an update. lastNotifiedProgress changes only when a post
                // runs, so several posts can queue before the first executes.
                if (downloadProgress >= (lastNotifiedProgress + 5)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checks again at run time and reads the current downloadProgress, so
                            // queued posts never move the shown value backwards.
                            if (lastNotifiedProgress <= downloadProgress) {
                                lastNotifiedProgress = downloadProgress;
                                int rate = downloadProgress;
                                FeatureFlags.enableCrashReport = true;
                                LogManager.logDebug(logTag, "下载未完成" + "rate=" + rate);

                                if (updateMode == 0) {
                                    RemoteViews contentView = notification.contentView;
                                    // 更新下载进度
                                    contentView.setTextViewText(R.id.tv_progress, rate + "%");
                                    contentView.setProgressBar(R.id.progressbar, 100, rate, false);

                                    notificationManager.notify(0, notification);
                                } else if (updateMode == 1) {
                                    // 回调机制接口
                                    CallbackDispatcher.getInstance().dispatchItemChecked(downloadProgress, false);
                                }
                            }
                        }
                    });

                }
                // Completion is detected only when progress equals fileSize exactly. The final
                // step is delayed 1000 ms on the handler, so any update posts already queued run
                // before it.
                if (progress == fileSize) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancel(0);

                            // Installs from the fixed apkPath, and only if a package there passes
                            // the signature check.
                            installApk(apkPath);
                            downloading = false;
                            FeatureFlags.enableCrashReport = false;
                            if (updateMode == 1) {
                                CallbackDispatcher.getInstance().dispatchItemChecked(downloadProgress, true);
                            }
                        }
                    }, 1000L);

                }
            }

            @Override
            public void onError(String url, int errorCode) {

                // A failure clears the state, tells mode 1 listeners the download did not finish,
                // and shows the check-network toast in either mode. A mode 0 notification stays in
                // place.
                FeatureFlags.enableCrashReport = false;
                downloading = false;
                
                if (updateMode == 1) {
                    CallbackDispatcher.getInstance().dispatchItemChecked(downloadProgress, false);
                }
                
                com.jalvirix.ui.view.ToastUtils.showToastRes(context, R.string.check_net,
                        Toast.LENGTH_SHORT);
            }
        });
    }

    /** 下载完成后开始安装 */
    public void installApk(String filePath) {
        File apkfile = new File(filePath);
        // The installer opens only when the APK's package name and signatures match the running
        // app; a mismatch is just logged.
        if (!isSignedLikeCurrentApp(apkfile)) {
            LogManager.logError(logTag, "apk package or signature does not match : " + apkfile.toString());
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the installer start even when the stored context is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" +apkfile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    /** 校验升级包的包名和签名与当前应用一致 */
    private boolean isSignedLikeCurrentApp(File apkfile) {
        // Returns false in four cases: the archive cannot be parsed, it has no signatures, it
        // names another package, or the installed package cannot be found. Otherwise both
        // signature arrays must match element by element, in the same order.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** {@link #downloading}. */
    public boolean isDownloading() {
        return downloading;
    }

}
