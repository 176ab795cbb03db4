/*
 * Base activity that every screen in this package extends, directly or through BaseActivity. It
 * registers each instance with ActivityStack and records in static AppConfig fields when the app
 * went to the background. That stamp drives the gesture-lock flow: checkSessionTimeout sets
 * AppConfig.updateChecked after five minutes away, and checkGestureLock then opens either the lock
 * screen or gesture setup for a result. It also holds shared helpers for loading and offline
 * dialogs, toasts, permissions, hiding the keyboard on outside taps, and the login restart. UI
 * work is posted on a single main-thread Handler.
 */
package com.jalvirix.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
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
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.GestureLockActivity;
import com.jalvirix.ui.activity.user.GestureSetUpActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.view.LoadingDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Base for fragment screens. It registers each instance with ActivityStack and tracks the
 * background time used for the gesture-lock session check.
 */
public class BaseFragmentActivity extends FragmentActivity {

	private static final String TAG = "BaseFragmentActivity";

	protected static final String FILTER_KEY = "filter";
	/**
	 * Used for both the lock screen and the gesture setup screen, so onActivityResult cannot tell
	 * them apart by request code alone.
	 */
	protected static final int REQUEST_CODE_GESTURE = 101;
	/**
	 * Checked by BaseActivity's onRequestPermissionsResult to route results to
	 * onPermissionGranted.
	 */
	protected static final int REQUEST_CODE_PERMISSION = 110;

	/**
	 * Guarded in showCrowdedOfflineDialog so only one offline dialog is shown at a time.
	 */
	private Dialog crowdedOfflineDialog;

	protected Dialog loadingDialog = null;
	/**
	 * Created while the activity is built on the UI thread, so posted Runnables run on that
	 * thread.
	 */
	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairs with removeActivity in onDestroy so that ActivityStack's count reflects the
		// live screens.
		ActivityStack.addActivity(this);
	}

	/**
	 * dismissCrowdedOfflineDialog is called through virtual dispatch, so a subclass override runs
	 * instead of this class's posted version.
	 */
	@Override
	protected void onDestroy() {
		dismissCrowdedOfflineDialog();
		ActivityStack.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * FLAG_TRANSLUCENT_STATUS exists from API 19, so older devices skip the call.
	 */
	@TargetApi(19)
	protected void setStatusBarTranslucent(){
		if(Build.VERSION.SDK_INT>=19){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * True only when an active account exists and its state is 0; compare hasLoggedInUser, which
	 * ignores state.
	 */
	protected boolean isLoggedIn(){

		UserAccount activeUser = StatefulEntityDao.findOneActive(this);
		boolean loggedInUser = activeUser != null;
		if (activeUser != null && activeUser.getState() != 0) {
			loggedInUser = false;
		}

		return loggedInUser;
	}

	protected boolean isAppOnTop() {

		boolean isTopTask = false;
		String packageName = getPackageName();

		// Compare the top activity of the current task with this package.
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
				.getRunningTasks(1);
		if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
			// A substring test on the top ComponentName's text; it is true when the front task's
			// top screen belongs to this package.
			String topActivityPackageName = runningTaskInfo.get(0).topActivity.toString();
			if (topActivityPackageName.contains(packageName)) {
				isTopTask = true;
			}
		}

		LogManager.logDebug(TAG, "isTopTask : " + isTopTask);
		return isTopTask;
	}

	/**
	 * Example: lastSyncTime stamped at t and checked at t + 400000 ms exceeds 300000, so this
	 * returns true, raises updateChecked and clears the stamp. A stamp of 0 never times out.
	 */
	protected boolean checkSessionTimeout() {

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
	protected void onStop() {
		// This runs for every stop, including when moving between the app's own screens; the
		// top-task test decides between stamping now and clearing to 0.
		if (!isAppOnTop()) {
			AppConfig.lastSyncTime = System.currentTimeMillis();
		} else {
			AppConfig.lastSyncTime = 0;
		}
		super.onStop();
	}

	/**
	 * Does nothing until updateChecked is set; with it set, a user with a lock is sent to the lock
	 * screen and a user without one is sent to setup.
	 */
	protected void checkGestureLock() {

		if (AppConfig.updateChecked) {
			if (tryGestureLock()) {
				showGestureLock(true);
			} else {
				openGestureSetup();
			}
		}
	}

	public void openGestureSetup() {
		Intent intent = new Intent();
		intent.setClass(this, GestureSetUpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CODE_GESTURE);
	}

	/**
	 * When a lock exists, this also turns on AppConfig.pushEnabled and updateChecked as side
	 * effects.
	 */
	protected boolean tryGestureLock() {

		boolean allowGestureLock = false;
		if (hasGestureLockSet()) {
			allowGestureLock = true;
			AppConfig.pushEnabled = true;
			AppConfig.updateChecked = true;
		}

		return allowGestureLock;
	}

	/**
	 * Reads the account stored with state=0. Either the "gesture_lock_FLAG" + uid flag or any
	 * stored "gesture_lock" + uid string counts; for example, flag false with a stored string
	 * still gives true.
	 */
	protected boolean hasGestureLockSet() {

		boolean gestureLockAvailable = false;
		UserAccount activeUser = StatefulEntityDao.findOne(this, "state=0", null, false);
		if (activeUser != null) {
			String uid = activeUser.uid;
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (sp.getBoolean("gesture_lock_FLAG" + uid, false)
					|| sp.getString("gesture_lock" + uid, null) != null) {
				gestureLockAvailable = true;
			}
		}

		return gestureLockAvailable;
	}

	/**
	 * forResult decides whether the caller gets REQUEST_CODE_GESTURE back in onActivityResult.
	 */
	protected void showGestureLock(boolean forResult) {
		Intent intent = new Intent(this, GestureLockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (forResult) {
			startActivityForResult(intent, REQUEST_CODE_GESTURE);
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Created once and reused; context must be an Activity because of the isFinishing cast.
	 */
	protected void showLoadingDialog(final Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog == null)
					loadingDialog = new LoadingDialog().createDialog(context);
				if (context != null && !((Activity) context).isFinishing()) {
					if (!loadingDialog.isShowing()) {
						VdsAgent.showDialog(loadingDialog);
					}
				}
			}
		});
	}

	/**
	 * Posted after any pending show on the same handler, so it still closes a dialog that was
	 * requested just before.
	 */
	protected void dismissLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Updates only the "state" column of the active account row.
	 */
	protected void setUserState(int state) {
		UserAccount activeUser = StatefulEntityDao.findOneActive(this);
		if (activeUser != null) {
			activeUser.setState(state);
			StatefulEntityDao.update(this, activeUser, "state");
		}
	}

	protected void restartToLogin() {
		Intent nextIntent = new Intent(this, LoginActivity.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Intent homeIntent = new Intent(this,
				MainActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The second setFlags replaces the first, so homeIntent carries only
		// FLAG_ACTIVITY_CLEAR_TOP; LoginActivity opens on top of MainActivity.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivities(new Intent[] { homeIntent, nextIntent });
	}

	/**
	 * 账号在其他设备登陆
	 */
	protected boolean showOfflineDialogIfNeeded(String json) {

		// Returns true only when the reply is a redirect status that parses to a JSONObject; a
		// null parse result shows nothing.
		boolean shown = false;

		if (JsonParseUtil.isStatusRedirect(json)) {
			JSONObject object = JsonParseUtil.parseJsonObject(json);
			if (object != null) {
				String msg = object.optString("msg");

				showCrowdedOfflineDialog(this, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setUserState(1);
						restartToLogin();
						dismissCrowdedOfflineDialog();
					}
				});

				shown = true;
			}

		}

		return shown;
	}

	/** 账号在其他设备登陆 */
	protected void showCrowdedOfflineDialog(final Context context, final View.OnClickListener listener) {
		LogManager.logDebug(TAG, "showByCrowdedOfflineDialog");

		handler.post(new Runnable() {
			@Override
			public void run() {
				// A second request while the dialog is showing is ignored, and none is created
				// once the activity is finishing.
				if (crowdedOfflineDialog == null
						|| !crowdedOfflineDialog.isShowing()) {
					if (!isFinishing()) {
						crowdedOfflineDialog = DialogHelper.showUserLoginOtherDeviceDialog(context, listener);
					}
				}
			}
		});

	}

	/**
	 * Posted, so it runs after any show request queued before it on the same handler.
	 */
	protected void dismissCrowdedOfflineDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && crowdedOfflineDialog != null
						&& crowdedOfflineDialog.isShowing()) {
					crowdedOfflineDialog.dismiss();
				}
			}
		});

	}

	/**
	 * checksHttpState is accepted but not read here; the toast is posted so background threads may
	 * call this.
	 */
	protected void showToastRes(final Context context, final int resId,
			final boolean checksHttpState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToastRes(context, resId, Toast.LENGTH_SHORT);
			}
		});
	}

	protected void showToastStr(final Context context, final String txt,
			final boolean checksHttpState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToastText(context, txt, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * The bounds are exclusive, so a touch exactly on the EditText's edge counts as outside. A
	 * null or non-EditText focus returns false.
	 */
	protected boolean isTouchOutsideEditText(View focusingEt, MotionEvent event) {
		boolean outside = false;
		if (focusingEt != null
				&& focusingEt instanceof EditText) {

			int[] location = new int[]{0, 0};
			focusingEt.getLocationInWindow(location);
			int et_x = location[0];
			int et_y = location[1];
			int et_r = et_x + focusingEt.getWidth();
			int et_b = et_y + focusingEt.getHeight();

			if (event.getX() > et_x && event.getX() < et_r && event.getY() > et_y
					&& event.getY() < et_b) {
				outside = false;
			} else {
				outside = true;
			}
		}

		return outside;
	}

	/**
	 * The positive button runs clickListener; the negative button only closes the dialog.
	 */
	protected void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.sure, clickListener)
				.setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Both branches send the same request; the answer arrives in onRequestPermissionsResult with
	 * REQUEST_CODE_PERMISSION.
	 */
	protected void requestPermissionIfNeeded(String permission) {
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {

				ActivityCompat.requestPermissions(this,
						new String[] {permission},
						REQUEST_CODE_PERMISSION);

			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						REQUEST_CODE_PERMISSION);
			}
		} else {
			onPermissionGranted(permission);
		}
	}

	/**
	 * Hook for subclasses; empty here.
	 */
	protected void onPermissionGranted(String permission) {

	}

	/**
	 * Non-down events skip Activity.dispatchTouchEvent and go to the window first, then to
	 * onTouchEvent if the window does not consume them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			//获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
			View v = getCurrentFocus();

			if (isTouchOutsideEditText(v, event)) {
				// getCurrentFocus() can return null, and getWindowToken() needs a view.
				if(v!=null) {
					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken()
								, 0);
					}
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

	/**
	 * True for any active account whatever its state, so a signed-out account with state 1 still
	 * counts here while isLoggedIn returns false.
	 */
	protected boolean hasLoggedInUser() {
		UserAccount user = StatefulEntityDao.findOneActive(this);
		if (user != null) {
			return true;
		}
		return false;
	}

	/**
	 * Opens login on top of the current stack without clearing it, unlike restartToLogin.
	 */
	protected void openLogin() {
		Intent nextIntent = new Intent(this,
				LoginActivity.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(nextIntent);
	}

	protected Dialog createDialog(int layoutResId) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResId, null);

		Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// The display height comes from CommonUtils here, where BaseActivity reads it from the
		// window's default display.
		wl.y = CommonUtils.screenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
