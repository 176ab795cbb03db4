/*
 * Settings screen that opens the message, Wi-Fi download and password screens, logs the user out,
 * and checks for app updates. Logout shows a confirm dialog, then sends a request through
 * userService with this activity as the HttpCallback, and this activity's onResponse and onFailure
 * complete the flow. The update check uses its own anonymous callback. Its in-progress state is
 * kept in the instance field downloading and in the static FeatureFlags.enableCrashReport, read
 * and written through isDownloading and setDownloading, so that state outlives this instance until
 * it is reset. The caller's flag extra drives the warning icon and is handed back on back press as
 * flag2.
 */
package com.jalvirix.ui.activity.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.PushHelper;
import com.jalvirix.common.utils.AppUpdater;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.PromptDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 *
 */
public class UserSettingsActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "UserSettingsActivity";
    private Button logoutButton, newsButton, wifiButton, gestureButton,backButton,unusedButton;
    private static final String logoutUrl = ApiUrls.logoutUrl;
    /**
     * Resolved once per instance from BaseApi for the USER type; both the logout request and the
     * version check go through it.
     */
    private UserApi userService = new BaseApi<UserApi>().resolveApi(BaseApi.ApiType.USER);

    /**
     * Holds only the logout request, so cancelCall can abort it before a new one starts or when
     * the screen is destroyed. The version-check call is not stored.
     */
    private Call call;

    private RelativeLayout checkUpdateLayout;
    private String updateExplain;
    private PromptDialog updateDialog;
    /**
     * Set true once a button in the update dialog is pressed, or a click finds work already in
     * progress. The dismiss listener uses it to tell a button dismissal from one without a button
     * press.
     */
    private boolean updateHandled = false;
    private ImageView warnIcon;
    private int flag; //等于1代表没有新版本，等于2代表有新版本
    private boolean downloading = false;





    /**
     * Returns the display width in pixels; showLogoutDialog sizes its dialog as a fraction of it.
     */
    public static int getScreenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings_main);
        initViews();
        requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; the icon then keeps whatever visibility the
        // layout gives it.
        flag = intent.getIntExtra("flag", 0);
        if (flag == 2) {
            warnIcon.setVisibility(View.VISIBLE);
        }else if (flag == 1) {
            warnIcon.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backBtn:
                //返回键 将 flag 传回
                Intent intent2 = new Intent();
                // Hands back flag, which a check-update click may have changed from 2 to 1, so the
                // caller receives the current value.
                intent2.putExtra("flag2", flag);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            case R.id.btn_user_news:
                Intent userNews = new Intent(UserSettingsActivity.this, MyInfoMessageActivity.class);
                startActivity(userNews);
                break;
            case R.id.btn_user_wifi:
                Intent UserWifi = new Intent(UserSettingsActivity.this, UserSetDownlodeWifi.class);
                startActivity(UserWifi);
                break;
            case R.id.modify_btn_user_gesture:
                Intent uset = new Intent(UserSettingsActivity.this, ModifyPasswordActivity.class);
                startActivity(uset);
                break;
            case R.id.btn_user_out:
                showLogoutDialog();
                break;
            case R.id.btn_checkUpdate:
                // Opening the update check clears the new-version badge: flag 2 becomes 1 and the
                // icon is hidden, whatever the check then finds.
                if (flag == 2) {
                    flag = 1;
                    warnIcon.setVisibility(View.GONE);
                }
                // Two busy states are tested. isDownLoad is the AppUpdater download and
                // isDownloading() is the shared static flag. A running download shows "正在下载中" in
                // either branch; otherwise a set flag shows "正在检测中". A new check starts only when
                // both are false.
                boolean isDownLoad = AppUpdater.getInstance().isDownloading();
                if(isDownloading()) {
                    updateHandled = true;
                    if(isDownLoad) {
                        updateHandled = true;
                        ToastUtils.showToastText(UserSettingsActivity.this, "正在下载中", 0);
                    }else {
                        ToastUtils.showToastText(UserSettingsActivity.this, "正在检测中", 0);
                    }
                } else {
                    if (isDownLoad) {
                        updateHandled = true;
                        ToastUtils.showToastText(UserSettingsActivity.this, "正在下载中", 0);
                    }else {
                        // Only the instance field is set here. The static flag stays false until
                        // the user accepts the update dialog, so a second click during the network
                        // request starts another check.
                        downloading = true;
                        updateHandled = false;
                        checkUpdate();
                    }
                }
                break;
        }
    }

    /**
     * The update check's in-progress state lives in the static FeatureFlags.enableCrashReport
     * field. Every instance shares it, and it survives this one until onDestroy clears it.
     */
    private boolean isDownloading(){
       return FeatureFlags.enableCrashReport;
    }

    private void setDownloading(boolean bool){
        FeatureFlags.enableCrashReport = bool;
    };

    /**
     * Looks up the views and registers this activity as their click listener. Clicks on warnIcon
     * reach onClick but match none of its cases.
     */
    public void initViews() {

        newsButton = (Button) findViewById(R.id.btn_user_news);
        wifiButton = (Button) findViewById(R.id.btn_user_wifi);
        gestureButton = (Button) findViewById(R.id.modify_btn_user_gesture);
        logoutButton = (Button) findViewById(R.id.btn_user_out);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.btn_checkUpdate);
        warnIcon = (ImageView) findViewById(R.id.my_ic_warn_bottom2);
        backButton = (Button) findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        warnIcon.setOnClickListener(this);
        wifiButton.setOnClickListener(this);
        newsButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        gestureButton.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
    }

    public void showLogoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.upload_dialog);
        float wid = 0.75f;
        // For example, a 1080 px wide screen gives round(810.0) = 810 px of dialog width; the
        // height wraps the content.
        int width = Math.round(getScreenWidth(this) * wid);

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = View.inflate(this, R.layout.dialog_userout, null);
        dialog.addContentView(contentView, mParams);
        View sureBtn = contentView
                .findViewById(R.id.userout_btn_sure);
        View cancelBtn = contentView
                .findViewById(R.id.userout_btn_cancel);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The dialog is dismissed before the id is checked, so both buttons close it and
                // only the sure button goes on to log out.
                dialog.dismiss();
                if (v.getId() == R.id.userout_btn_sure) {
                    // checkNetwork only shows a toast when offline; logout runs either way.
                    checkNetwork();
                    logout();
                } else if (v.getId() == R.id.userout_btn_cancel) {
                }
            }
        };
        sureBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        // dialog is declared as Dialog, so the instanceof test is always true and the dialog is
        // shown through VdsAgent.showDialog.
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog((Dialog) dialog);
        }
    }


    /**
     * 检查网络
     *
     */
    private void checkNetwork() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(UserSettingsActivity.this,
                    R.string.toast_check_network,
                    0);
        }
    }

    /**
     * Starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, then calls ActivityStack.finishAll with
     * this activity.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        ActivityStack.finishAll(this);
    }

    private Map<String, String> buildLogoutParams() {
        Map<String, String> params = new HashMap<String, String>();
        UserAccount user = StatefulEntityDao.findOneActive(UserSettingsActivity.this);
        params.put("uid", user.getUid());
        params.put("ticket", user.token);
        return params;
    }

    /**
     * Shows the loading dialog and cancels any earlier logout request so only one is pending, then
     * sends the new one with this activity as callback. Preferences are cleared right after the
     * request is sent, before any answer arrives, so they are gone even if the logout then fails.
     */
    private void logout() {
        showLoadingDialog(this);
        cancelCall();
        call = userService.getUserInfo(this, this);
        PrefsHelper.clearAll(this);     // 清空偏好设置
    }

    private void cancelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Delegates the body status check to JsonParseUtil; onResponse combines it with the HTTP
     * success code.
     */
    private boolean isValidResponse(String data) throws IOException {
        return JsonParseUtil.isStatusOk(data);
    }

    private JSONObject parseJson(String data) {
        return JsonParseUtil.parseJsonObject(data);
    }

    /**
     * Install the apk.
     */
    private void installApk() {
        String apkStr = StorageConstants.apkFilePath;
        File apkFile = new File(apkStr);
        if (apkFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        dismissLoadingDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Resets both the instance and the static in-progress flags, so a later settings screen
        // does not report "正在检测中" for a check that this one started.
        cancelCall();
        dismissLoadingDialog();
        downloading = false;
        setDownloading(false);
        super.onDestroy();
    }

    @Override
    public void onFailure(Call call, IOException error) {
        LogManager.logDebug(TAG, " onFailure : " + call.toString());
        dismissLoadingDialog();
        ToastUtils.showToastRes(UserSettingsActivity.this,
                R.string.user_out_fail,
                0);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        LogManager.logDebug(TAG, " 2onResponse : " + response.toString());

        // The body can be read only once, so the string is kept and reused for the status check,
        // the offline check and error parsing.
        String responseJson = response.body().string();
        LogManager.logVerbose(TAG, "-----退出返回信息----" + " " + responseJson);
        // Success needs both a successful HTTP code and an OK status in the JSON body. It then
        // unregisters push, cancels notifications, sets user state 1 and returns to MainActivity.
        if (response.isSuccessful() && isValidResponse(responseJson)) {
            showToastRes(UserSettingsActivity.this, R.string.user_out_success, true);
            clearCaches();
            MyApplication.cancelAllNotifications();
            setUserState(1);
            // goToMain already calls finish; setResult and the later finish act on this same
            // finishing activity.
            goToMain(this);
            setResult(RESULT_OK);

            finish();
        } else {
            // When showOfflineDialogIfNeeded handles the body, nothing more is shown. Otherwise
            // the server's msg is toasted, with the generic failure string used when parseJson
            // yields null or msg is empty.
            if (!showOfflineDialogIfNeeded(responseJson)) {
                JSONObject responseObject = parseJson(responseJson);
                String errorMessage = responseObject != null ? responseObject.optString("msg") : "";
                if (TextUtils.isEmpty(errorMessage)) {
                    ToastUtils.showToastRes(UserSettingsActivity.this,
                            R.string.user_out_fail,
                            0);
                } else {
                    showToastStr(UserSettingsActivity.this, errorMessage, true);
                }
            }

        }

    }

    /**
     * Brings MainActivity forward with FLAG_ACTIVITY_CLEAR_TOP, calls ActivityStack.finishAll,
     * then finishes this activity.
     */
    private void goToMain(Context c) {
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        ActivityStack.finishAll(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result for request code 101 closes this screen. Any other result is
        // ignored, and super is not called.
        if (requestCode == 101
                && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // When offline, both in-progress flags are reset at once so the next click can start a
        // check.
        if (!NetworkUtils.isNetworkConnected(this)) {
            downloading = false;
            setDownloading(false);
            ToastUtils.showToastRes(UserSettingsActivity.this,
                    R.string.toast_check_network,
                    0);
        } else {
            String versionName = CommonUtils.getVersionName(this);
            // The current version name goes to checkAppVersion. The answer arrives in this
            // anonymous callback, not in the activity's own onResponse.
            userService.checkAppVersion(versionName, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                    // A transport failure resets both flags and hides the loading dialog without
                    // any toast.
                    downloading = false;
                    setDownloading(false);
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    LogManager.logDebug(TAG, "检测新版本返回实体为＝" + responseJson);
                    try {
                        // getString throws JSONException when data or status is missing. The catch
                        // then resets both flags, and finally still dismisses the loading dialog.
                        JSONObject jsonObject = new JSONObject(responseJson);
                        LogManager.logDebug(TAG, "data为＝" + jsonObject.getString("data"));
                        String data = jsonObject.getString("data");
                        String status = jsonObject.getString("status");

                        if (status.equals("0")) {
                            dismissLoadingDialog();
                            JSONObject dataObj = JsonParseUtil.parseJsonObject(data);
                            // 返回的isnewversion 的说明为0代表最新版本，为1代表新版本
                            int isNewVersionByServerResponded = dataObj.optInt("isnewversion");

                            // 接口返回值是最新版本
                            if (isNewVersionByServerResponded == 0) {
                                downloading = false;
                                setDownloading(false);
                                showToastStr(UserSettingsActivity.this, "已经是最新版本", false);
                                // 接口返回值是新版本
                            } else if (isNewVersionByServerResponded == 1) {

                                String releaseversion = dataObj.optString("releaseversion");
                                // When the saved version code equals releaseversion (for example
                                // both "25"), the apk at apkFilePath counts as already downloaded
                                // and is installed at once. A null saved code or a mismatch
                                // deletes the cached file first, so an older apk is not installed,
                                // and then asks the user.
                                String versionCode = AppUpdater.getInstance().getSavedVersionCode(UserSettingsActivity.this);

                                //如果下载过这个版本,直接跳装登记
                                if (versionCode != null && versionCode.equals(releaseversion)) {
                                    downloading = false;
                                    setDownloading(false);
                                    installApk();
                                } else {//没有下载过这个版本,需要删除以前缓存的apk
                                    String s = StorageConstants.apkFilePath;
                                    File file = new File(s);
                                    if (file.exists()) {
                                        LogManager.logDebug(TAG, " the old apk has delete : " + file.delete());
                                    }
                                    showUpdateDialog(dataObj);
                                }
                            }
                        } else {
                            // A non-zero status resets both flags. The failure toast appears only
                            // when showOfflineDialogIfNeeded did not handle the body.
                            downloading = false;
                            setDownloading(false);
                            LogManager.logTrace(TAG, "-----检测版本失败");
                            if (!showOfflineDialogIfNeeded(responseJson)) {
                                showToastStr(UserSettingsActivity.this, "检测版本失败", true);
                            }
                        }
                    } catch (JSONException e) {
                        downloading = false;
                        setDownloading(false);
                        e.printStackTrace();
                    } finally {
                        dismissLoadingDialog();
                    }
                }
            });
        }
    }

    /**
     * 显示提示更新的对话框
     */
    private void showUpdateDialog(@NonNull JSONObject jSONObject) {

        // updateExplain is kept in a field because the posted Runnable reads it later. The
        // download path stays local and is captured as final.
        updateExplain = jSONObject.optString("updateexplain");
        final String path = jSONObject.optString("download");
        LogManager.logDebug(TAG, "新版本APK的path＝" + path);
        if (CommonUtils.isBlank(updateExplain)) {
        }
        // A dialog still on screen is closed before the new one is built, so only one update
        // dialog shows at a time.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
            updateDialog.dismiss();
        }
        // The dialog is created, and updateDialog assigned, inside a Runnable posted to
        // mainHandler. Until that Runnable runs, the field still holds null or the previous
        // dialog.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateDialog = CommonUtils.showDialog(
                        UserSettingsActivity.this,
                        true,
                        updateExplain,
                        "接受",
                        "拒绝",
                        R.layout.custom_dialog_update,
                        new PromptDialog.DialogClickListener() {
                            @Override
                            @Instrumented
                            public void onButtonClick(View view) {
                                VdsAgent.onClick(this, view);
                                // Both buttons set updateHandled before the dialog goes away, so
                                // the dismiss listener leaves the flags alone. Reject ends the
                                // check; accept sets both flags true for the download.
                                if (view.getId() == R.id.cancelBtn) {
                                    updateHandled = true;
                                    downloading = false;
                                    warnIcon.setVisibility(View.GONE);
                                    setDownloading(false);
                                } else {
                                    updateHandled = true;
                                    downloading = true;
                                    setDownloading(true);
                                    warnIcon.setVisibility(View.GONE);
                                    if (updateDialog != null && updateDialog.isShowing()) {
                                        CommonUtils.dismissDialog(updateDialog);
                                        updateDialog.cancel();
                                    }
                                    LogManager.logTrace(TAG, "开始下载" + path);
                                    // The url is handed over through the static AppUpdater.apkUrl,
                                    // which is assigned before startDownload(0) is called.
                                    AppUpdater.apkUrl = path;
                                    AppUpdater.getInstance().startDownload(0);
                                }
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs when the dialog closes without a button press: the badge is
                                // hidden and both flags are reset so a new check can start.
                                if (!updateHandled) {
                                    warnIcon.setVisibility(View.GONE);
                                    downloading = false;
                                    setDownloading(false);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 清除缓存
     */
    public void clearCaches() {
        // Only unregisters push; onResponse calls it after a successful logout.
        PushHelper.unregisterPush(this);
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // The write-storage permission requested in onCreate gets no extra handling once granted.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        }
    }

}
