/*
 * Builds on BaseFragmentActivity, locks screens to portrait and reports resume and pause to
 * StatService. Most of its helpers post their work to mainHandler, so dialogs, toasts and the
 * login restart can be started from any thread and still run on the UI thread. Session timing
 * works through static AppConfig state: onStop stamps AppConfig.lastSyncTime when the app leaves
 * the foreground, checkSessionTimeout compares that stamp with a five-minute limit and sets
 * AppConfig.updateChecked, and checkGestureLock acts on that flag. Parent code that calls these
 * methods, such as onDestroy calling dismissCrowdedOfflineDialog, reaches the overrides here
 * through normal virtual dispatch.
 */
package com.jalvirix.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.jalvirix.MainActivity;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.view.LoadingDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.tencent.stat.StatService;

import okhttp3.Call;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base for app screens. It layers a message handler, request tracking and portrait lock over
 * BaseFragmentActivity, and overrides most of its dialog, toast and session helpers with its own
 * copies. Those copies use mainHandler and screenLoadingDialog, not the parent's handler and
 * loadingDialog.
 */
public class BaseActivity extends BaseFragmentActivity {

    private static final String TAG = "BaseActivity";

    /**
     * What codes to send on mainHandler; MSG_SESSION_CHECK is sent by checkGestureLock. Messages
     * sent with sendEmptyMessage carry a null obj, which handleJsonMessage treats as empty.
     */
    protected static final int MSG_OFFLINE_CHECK = 1001;
    protected static final int MSG_SESSION_CHECK = 1002;

    /**
     * Set to false by finish() before the deferred super.finish() runs.
     */
    protected boolean shouldRecordStop = true; //外部调用finish()不记录onStop事件

    /**
     * Holds the latest dialog from showCrowdedOfflineDialog; it is kept apart from the parent's
     * crowdedOfflineDialog field.
     */
    private Dialog otherDeviceLoginDialog;
    /**
     * Created on first show and then reused for the activity's lifetime, so settings made at
     * creation, such as cancelable, stay fixed.
     */
    protected Dialog screenLoadingDialog = null;

    /**
     * Keyed by caller-chosen strings; putRequest with a key already in use replaces the stored
     * Call without cancelling the earlier one.
     */
    protected Map<String, Call> requestMap = new HashMap<>();

    /**
     * Handler() with no looper binds to the thread that builds the activity, the UI thread, so
     * every Runnable posted here runs there in posting order.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleJsonMessage(msg);
        }
    };

    /**
     * Subclasses override this to read server replies; here a message whose obj is null or an
     * empty JSONObject only closes the loading dialog. msg.obj must be a JSONObject or null, or
     * the cast throws ClassCastException.
     */
    protected void handleJsonMessage(Message msg) {
        JSONObject object = (JSONObject) msg.obj;
        LogManager.logTrace(TAG, "msg.obj2=" + object);

        if (object == null || object.length() == 0) {
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied on every create, so rotation never rebuilds screens that extend this class.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // StatService.onResume and onPause are paired so the library can time each visit to the
        // screen.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStop() {
        // A stamp of now means the app went to the background; 0 means another of its own screens
        // is on top, so checkSessionTimeout will not fire. super.onStop then runs the parent's own
        // stamp, which calls this class's isAppOnTop again and sets lastSyncTime without reading
        // shouldRecordStop.
        if (shouldRecordStop) {
            if (!isAppOnTop()) {
                AppConfig.lastSyncTime = System.currentTimeMillis();
            } else {
                AppConfig.lastSyncTime = 0;
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The dismissal is only posted, so it runs after super.onDestroy, while isFinishing() is
        // already true.
        dismissLoadingDialog();
        super.onDestroy();
    }


    /**
     * The real finish is deferred through mainHandler so that onStop, if it comes, sees
     * shouldRecordStop already false. Code placed after a finish() call in the same message still
     * runs before the activity actually finishes.
     */
    @Override
    public void finish() {
        shouldRecordStop = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity.super.finish();
            }
        });
    }

    /**
     * Returns false and shows the no-hospital toast when HospitalHolder has no hospital; callers
     * are expected to stop when it returns false.
     */
    protected boolean checkHospitalSelected() {
        boolean isSelected = true;
        if (HospitalHolder.getInstance().hospital != null) {
            isSelected = true;
        } else {
            showToastRes(this, R.string.toast_no_hospital, true);
            isSelected = false;
        }
        return isSelected;
    }

    /*********************************************************************************
     * Loading
     * **********************************************************************************/
    @Override
    protected void showLoadingDialog(final Context context) {
        // Posted so it can be called from network threads. context must be an Activity, because of
        // the isFinishing cast, and the dialog is not shown once that activity is finishing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (screenLoadingDialog == null) {
                    screenLoadingDialog = new LoadingDialog().createDialog(context);
                }
                if (context != null && !((Activity) context).isFinishing()) {
                    if (!screenLoadingDialog.isShowing()) {
                        VdsAgent.showDialog(screenLoadingDialog);
                    }
                }
            }
        });
    }

    /**
     * cancelable only takes effect when this call creates the dialog. For example, after
     * showLoadingDialog has created it, showCancelableLoading(this, false) shows the same dialog
     * with its default cancel setting.
     */
    protected void showCancelableLoading(final Context context, final boolean cancelable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (screenLoadingDialog == null) {
                    screenLoadingDialog = new LoadingDialog().createDialog(context);
                    screenLoadingDialog.setCancelable(cancelable);
                }
                if (context != null && !((Activity) context).isFinishing()) {
                    if (!screenLoadingDialog.isShowing()) {
                        VdsAgent.showDialog(screenLoadingDialog);
                    }
                }
            }
        });
    }

    @Override
    protected void dismissLoadingDialog() {
        // Because this is posted after any earlier show request on the same handler, a show
        // followed at once by a dismiss still ends with the dialog hidden.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (screenLoadingDialog != null && screenLoadingDialog.isShowing() && !isFinishing()) {
                    screenLoadingDialog.dismiss();
                }
            }
        });
    }


    /*********************************************************************************
     * Toast
     * **********************************************************************************/
    @Override
    protected void showToastRes(final Context context, final int resId,
                                final boolean checksHttpState) {
        // The checksHttpState flag is accepted to match the parent signature; these toasts go
        // through ToastUtils on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastRes(context, resId, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    protected void showToastStr(final Context context, final String txt,
                                final boolean checksHttpState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastText(context, txt, Toast.LENGTH_SHORT);
            }
        });
    }

    protected void showToastIfAttached(final Context context, final String str) {

        // A null context returns before anything is posted. The "" + str concatenation turns a
        // null str into the text "null" rather than throwing.
        if (context == null)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, "" + str, Toast.LENGTH_SHORT);
                // VdsAgent.showToast wraps toast.show() so the analytics library can see the
                // toast.
                VdsAgent.showToast(toast);
            }
        });
    }


    protected void showToastLong(final Context context, final String txt) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the text through the same ToastUtils path as showToastStr, with
                // Toast.LENGTH_SHORT.
                ToastUtils.showToastText(context, txt, Toast.LENGTH_SHORT);
            }
        });
    }

    /*********************************************************************************
     * REQUEST
     * **********************************************************************************/
    protected void cancelRequest(String key) {
        // Removing before cancelling means a second call with the same key finds nothing and does
        // nothing.
        Call httpCall = this.requestMap.remove(key);
        if (httpCall != null && !httpCall.isCanceled()) {
            httpCall.cancel();
        }
    }

    protected void cancelAllRequests() {
        // Cancels every stored call but leaves the entries in requestMap; already-cancelled and
        // null entries are skipped.
        Iterator iterator = this.requestMap.values().iterator();
        while (iterator.hasNext()) {
            Call httpCall = (Call) iterator.next();
            if (httpCall != null && !httpCall.isCanceled()) {
                httpCall.cancel();
            }
        }

    }

    protected void putRequest(String key, Call httpCall) {
        this.requestMap.put(key, httpCall);
    }

    /*********************************************************************************
     * AUTH
     * **********************************************************************************/
    @Override
    protected boolean isLoggedIn() {

        // Logged in means there is an active account whose state is 0. After setUserState(1) in
        // the offline flow, this returns false even though the account still exists.
        UserAccount activeUser = StatefulEntityDao.findOneActive(this);
        boolean loggedInUser = activeUser != null;
        if (activeUser != null && activeUser.getState() != 0) {
            loggedInUser = false;
        }

        return loggedInUser;
    }

    /*********************************************************************************
     * OPERATIONS
     * **********************************************************************************/
    protected void showSoftInput(View view) {
        // Both keyboard helpers need the view to be attached, since they pass its window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(view.getWindowToken(), 2);
    }

    protected void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected boolean isAutoDownloadAllowed() {

        // The "auto_download_pdf" preference defaults to true when it has never been written.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean autoDownloadSettingOn = preferences.getBoolean(
                "auto_download_pdf", true);

        // Allowed on Wi-Fi, or whenever the preference is off. For example, preference on and
        // mobile data gives false; preference off gives true on any network.
        boolean isAutoDownloadAllowed = NetworkUtils.isWifiConnected(this)
                || !autoDownloadSettingOn;

        return isAutoDownloadAllowed;
    }

    /**
     * Unlike the parent, this version does not log its result; onStop reaches this one through the
     * parent as well.
     */
    @Override
    protected boolean isAppOnTop() {

        String packageName = getPackageName();

        // Compare the top activity of the current task with this package.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
                .getRunningTasks(1);
        if (runningTaskInfo != null && runningTaskInfo.size() > 0) {

            // topActivity is a ComponentName, whose toString contains the package name, so a
            // substring test is used. getRunningTasks(1) asks for just the front task.
            String topActivityPackageName = runningTaskInfo.get(0).topActivity.toString();
            if (topActivityPackageName.contains(packageName)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean checkSessionTimeout() {

        // Same rule as the parent: a nonzero stamp older than five minutes (300000 ms) is a
        // timeout. For example, going to the background at t and checking at t + 301000 returns
        // true, sets updateChecked and clears the stamp, so the next check returns false.
        boolean sessionTimeout = true;

        long lastTick = AppConfig.lastSyncTime;
        long tick = System.currentTimeMillis() - lastTick;
        if (lastTick != 0 && tick > 1000 * 60 * 5) {
            AppConfig.updateChecked = true;
            AppConfig.lastSyncTime = 0;
        } else {
            sessionTimeout = false;
        }

        return sessionTimeout;
    }

    @Override
    protected void checkGestureLock() {

        // Only acts after checkSessionTimeout or tryGestureLock has set updateChecked. Without a
        // lock, the first call for an account sends MSG_SESSION_CHECK once, because
        // checkGestureTipped stores its flag.
        if (AppConfig.updateChecked) {
            if (tryGestureLock()) {
                showGestureLock(true);
            } else {
                if (!checkGestureTipped()) {
                    mainHandler.sendEmptyMessage(MSG_SESSION_CHECK);
                }
            }
        }
    }

    @Override
    protected boolean tryGestureLock() {

        // When a lock exists, this also sets AppConfig.pushEnabled and AppConfig.updateChecked as
        // side effects, even if showGestureLock is never called.
        boolean allowGestureLock = false;
        if (hasGestureLockSet()) {
            allowGestureLock = true;
            AppConfig.pushEnabled = true;
            AppConfig.updateChecked = true;
        }

        return allowGestureLock;
    }

    @Override
    protected boolean hasGestureLockSet() {

        boolean gestureLockAvailable = false;
        // This looks up the account with state=0 rather than calling findOneActive, and reads only
        // the "gesture_lock_FLAG" + uid preference, not the stored lock string the parent also
        // accepts.
        UserAccount activeUser = StatefulEntityDao.findOne(this, "state=0", null, false);
        if (activeUser != null) {
            String uid = activeUser.uid;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(this);
            gestureLockAvailable = sp.getBoolean("gesture_lock_FLAG" + uid, false);
        }

        return gestureLockAvailable;
    }

    /**
     * Empty, so screens built on this class show no lock screen unless they override it.
     */
    @Override
    protected void showGestureLock(boolean forResult) {
    }

    protected boolean checkGestureTipped() {

        // activeUser must be non-null here, because getUid() is called on it directly. The first
        // call for a uid returns false and writes true, so every later call returns true.
        UserAccount activeUser = StatefulEntityDao.findOneActive(this);
        boolean tipped = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_gesture_tipped" + activeUser.getUid(), false);

        if (!tipped) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_gesture_tipped" + activeUser.getUid(), true).commit();
        }

        return tipped;
    }

    /**
     * Builds a full-width dialog from the layout, with the transparent frame style and the menu
     * animation. Setting y to the display height and calling onWindowAttributesChanged pushes the
     * window toward the bottom of the screen; tapping outside cancels it.
     */
    @Override
    protected Dialog createDialog(int layoutResId) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResId, null);

        Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = window.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    /**
     * Writes the new state for the account found by findOneActive, if there is one. A state other
     * than 0 makes isLoggedIn return false.
     */
    @Override
    protected void setUserState(int state) {
        UserAccount activeUser = StatefulEntityDao.findOneActive(this);
        if (activeUser != null) {
            activeUser.setState(state);
            // Unlike the parent, this passes no column list to update.
            StatefulEntityDao.update(this, activeUser);
        }
    }

    /**
     * startActivities stacks MainActivity under LoginActivity, so backing out of login lands on
     * the home screen. The second setFlags replaces the first, so homeIntent carries
     * FLAG_ACTIVITY_CLEAR_TOP alone.
     */
    protected void restartToLogin(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent nextIntent = new Intent(context,
                        LoginActivity.class);
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent homeIntent = new Intent(context,
                        MainActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivities(new Intent[]{homeIntent, nextIntent});
            }
        });
    }

    /**
     * 账号在其他设备登陆
     */
    @Override
    protected boolean showOfflineDialogIfNeeded(String json) {

        // Returns true when the server reply is a redirect status, so the caller can stop handling
        // that reply. The dialog's button signs the account out by setting state 1, then opens
        // login and closes the dialog.
        boolean shown = false;

        if (JsonParseUtil.isStatusRedirect(json)) {

            String msg = JsonParseUtil.parseJsonObject(json).optString("msg");

            showCrowdedOfflineDialog(this, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setUserState(1);
                    restartToLogin(BaseActivity.this);
                    dismissCrowdedOfflineDialog();
                }
            });

            shown = true;
        }

        return shown;
    }


    /**
     * 账号在其他设备登陆
     */
    @Override
    protected void showCrowdedOfflineDialog(final Context context, final View.OnClickListener listener) {
        // No check is made for a dialog already showing, so each call asks DialogHelper for
        // another dialog and the field keeps only the newest.
        LogManager.logDebug(TAG, "showByCrowdedOfflineDialog");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                otherDeviceLoginDialog = DialogHelper.showUserLoginOtherDeviceDialog(context, listener);
            }
        });
    }

    /**
     * Runs directly rather than posted, and the parent's onDestroy reaches this override, so only
     * otherDeviceLoginDialog is dismissed there.
     */
    @Override
    protected void dismissCrowdedOfflineDialog() {
        if (otherDeviceLoginDialog != null && otherDeviceLoginDialog.isShowing()) {
            otherDeviceLoginDialog.dismiss();
        }
    }

    /**
     * The test uses strict inequalities against the view's window location. For example, an
     * EditText at (40, 200) sized 300 by 80 is inside for 40 < x < 340 and 200 < y < 280; a touch
     * at (100, 300) is outside. A null or non-EditText focus always gives false.
     */
    @Override
    protected boolean isTouchOutsideEditText(View focusingEt, MotionEvent event) {
        boolean outside = false;
        if (focusingEt != null
                && focusingEt instanceof EditText) {

            int[] location = new int[]{0, 0};
            focusingEt.getLocationInWindow(location);
            int et_x = location[0];
            int et_y = location[1];
            int et_l = et_x + focusingEt.getWidth();
            int et_b = et_y + focusingEt.getHeight();

            if (event.getX() > et_x && event.getX() < et_l && event.getY() > et_y
                    && event.getY() < et_b) {
                outside = false;
            } else {
                outside = true;
            }
        }

        return outside;
    }


    /**
     * The cancel button has a null listener, so it only closes the dialog.
     */
    @Override
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.sure, clickListener)
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * The rationale and plain branches make the same request; the answer comes back in
     * onRequestPermissionsResult. An already-granted permission calls onPermissionGranted at once,
     * synchronously.
     */
    @Override
    protected void requestPermissionIfNeeded(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        REQUEST_CODE_PERMISSION);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        REQUEST_CODE_PERMISSION);
            }
        } else {
            onPermissionGranted(permission);
        }
    }

    /**
     * Only the first permission of a REQUEST_CODE_PERMISSION result is looked at, and a denial
     * produces no callback; other request codes go to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if (grantResults.length > 0 && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Empty hook for subclasses; it runs on grant, either at once or after the system dialog.
     */
    @Override
    protected void onPermissionGranted(String permission) {

    }

    /**
     * When this is the only screen left in ActivityStack, the process is killed 500 ms later, on
     * the looper of the calling thread.
     */
    protected void killAppIfNeeded() {
        if (ActivityStack.getActivityCount() == 1) { //最后一个activity
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(Process.myPid());
                }
            }, 500);

        }
    }

    /**
     * Only ACTION_DOWN goes through Activity.dispatchTouchEvent; other actions go straight to the
     * window and then onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();

            // A down touch outside the focused EditText hides the keyboard, and the event is still
            // dispatched normally after that.
            if (isTouchOutsideEditText(v, event)) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken()
                            , 0);
                }
            }
            return super.dispatchTouchEvent(event);
        } else {
            if (getWindow().superDispatchTouchEvent(event)) {
                return true;
            }
            return onTouchEvent(event);
        }
    }

}
