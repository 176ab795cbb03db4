package com.jalvirix.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.jalvirix.MainActivity;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Area;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.DiscoverFragment;
import com.jalvirix.ui.activity.FamilyFragment;
import com.jalvirix.ui.activity.MainFragment;
import com.jalvirix.ui.activity.MessageFragment;
import com.jalvirix.ui.activity.ObtainRecordsFragment;
import com.jalvirix.ui.activity.PersonCentreFragment;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.view.LoadingDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import org.json.JSONObject;

/**
 * Base of the main pages and the other fragments: the fragment forms of BaseFragmentActivity's
 * login, loading, toast and offline helpers.
 */
public class BaseFragment extends Fragment {

    protected static final int REQUEST_CODE_PERMISSION = 110;
    /**
     * The same request code MainActivity uses for its switch_hospital button, so the chooser's
     * result reaches MainActivity.onActivityResult, which dispatches the new hospital.
     */
    private static final int REQUEST_SWITCH_HOSPITAL = 1001;

    /**
     * A Handler made this way is bound to the creating thread's looper. Every dialog and toast
     * helper posts through it, so they can be called from network callbacks.
     */
    protected Handler handler = new Handler();
    protected Dialog loadingDialog = null;
    private Dialog crowdedOfflineDialog;

    /**
     * The five pages of MainActivity, in the order of its tabs: tab_obtain (首页), tab_message,
     * tab_family, tab_discover and tab_person.
     */
    public static Fragment newInstance(int position) {
        switch (position) {
            case 0:
                return new MainFragment();
            case 1:
                return new MessageFragment();
            case 2:
                return new FamilyFragment();
            case 3:
                return new DiscoverFragment();
            case 4:
                return new PersonCentreFragment();
            default:
                return new ObtainRecordsFragment();
        }
    }

    protected boolean isLoggedIn() {
        UserAccount activeUser = StatefulEntityDao.findOneActive(getActivity());
        // An active account in state 1 was logged out from another device (see setUserState(1));
        // only state 0 counts as logged in.
        return activeUser != null && activeUser.getState() == 0;
    }

    protected void goToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void startLogin() {
        goToLogin();
    }

    protected void openActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void startTargetActivity(Class<?> cls) {
        openActivity(cls);
    }

    protected boolean hasHospitalSelected() {
        return HospitalHolder.getInstance().hospital != null;
    }

    /**
     * Like MainActivity's switch_hospital button: login first, then the chooser, started from the
     * activity so that its result is handled there.
     */
    protected void openHospitalChooser() {
        // Unlike isLoggedIn, this checks only that an active account exists, not its state.
        if (StatefulEntityDao.findOneActive(getActivity()) == null) {
            goToLogin();
            return;
        }
        Intent intent = new Intent(getActivity(), ChooseHospitalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", getString(R.string.switch_hospital));
        Area area = LocationHolder.getInstance().area;
        // "-1" is sent when no area has been located.
        intent.putExtra("extra", String.valueOf(area == null ? -1 : area.uid));
        // The activity's own startActivityForResult is used, not the fragment's, which would route
        // the result to this fragment instead of MainActivity.
        getActivity().startActivityForResult(intent, REQUEST_SWITCH_HOSPITAL);
    }

    /**
     * A new hospital was picked: the page shows the loading dialog until its data for that
     * hospital has arrived, when dismissLoading closes it.
     */
    protected void refreshHospitalState() {
        showLoadingDialog();
    }

    protected void showLoadingDialog() {
        // The activity is read now and checked when the post runs, since it may be finishing by
        // then.
        final Activity activity = getActivity();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // One dialog is created on first use and reused, bound to the activity of that
                // first call.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog().createDialog(activity);
                }
                if (!loadingDialog.isShowing()) {
                    VdsAgent.showDialog(loadingDialog);
                }
            }
        });
    }

    protected void dismissLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (loadingDialog != null && loadingDialog.isShowing()
                        && activity != null && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    protected void dismissLoading() {
        dismissLoadingDialog();
    }

    protected boolean isResponseSuccess(String json) {
        return JsonParseUtil.isStatusOk(json);
    }

    /**
     * 账号在其他设备登陆: shows the offline dialog and returns true when the reply says so.
     */
    protected boolean showOfflineDialogIfNeeded(String json) {
        // True only when the status is a redirect and the reply parses as a JSON object.
        boolean shown = false;
        if (JsonParseUtil.isStatusRedirect(json)) {
            JSONObject object = JsonParseUtil.parseJsonObject(json);
            if (object != null) {
                showCrowdedOfflineDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The account is marked offline before the restart, so the login page and
                        // isLoggedIn already see it logged out.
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

    protected boolean handleErrorResponse(String json) {
        return showOfflineDialogIfNeeded(json);
    }

    protected boolean isRedirectResponse(String json) {
        return showOfflineDialogIfNeeded(json);
    }

    private void showCrowdedOfflineDialog(final View.OnClickListener listener) {
        final Activity activity = getActivity();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Repeated redirect replies while the dialog is up do not stack a second dialog.
                if ((crowdedOfflineDialog == null || !crowdedOfflineDialog.isShowing())
                        && activity != null && !activity.isFinishing()) {
                    crowdedOfflineDialog = DialogHelper.showUserLoginOtherDeviceDialog(activity, listener);
                }
            }
        });
    }

    private void dismissCrowdedOfflineDialog() {
        if (crowdedOfflineDialog != null && crowdedOfflineDialog.isShowing()) {
            crowdedOfflineDialog.dismiss();
        }
    }

    private void setUserState(int state) {
        UserAccount activeUser = StatefulEntityDao.findOneActive(getActivity());
        if (activeUser != null) {
            activeUser.setState(state);
            StatefulEntityDao.update(getActivity(), activeUser, "state");
        }
    }

    private void restartToLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent nextIntent = new Intent(activity, LoginActivity.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity with CLEAR_TOP goes under LoginActivity, so the back stack above home is
        // cleared and back from login lands on home.
        Intent homeIntent = new Intent(activity, MainActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both start together; a finishing activity is not checked here.
        activity.startActivities(new Intent[]{homeIntent, nextIntent});
    }

    /**
     * Posted, so callable from any thread; the toast shows later on the handler's thread.
     */
    protected void showToast(final Context context, final int resId, final boolean checksHttpState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastRes(context, resId, Toast.LENGTH_SHORT);
            }
        });
    }

    protected void showToast(final Context context, final String txt, final boolean checksHttpState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastText(context, txt, Toast.LENGTH_SHORT);
            }
        });
    }

    protected void showToastRes(Context context, int resId, boolean checksHttpState) {
        showToast(context, resId, checksHttpState);
    }

    protected void showToastStr(Context context, String txt, boolean checksHttpState) {
        showToast(context, txt, checksHttpState);
    }

    protected void showMessage(Context context, String txt, boolean checksHttpState) {
        showToast(context, txt, checksHttpState);
    }

    /**
     * The answer comes to onRequestPermissionsResult with REQUEST_CODE_PERMISSION (110).
     */
    protected void requestPermission(String permission) {
        // When already granted, onPermissionGranted runs at once. Otherwise the subclass must
        // handle onRequestPermissionsResult; nothing here calls onPermissionGranted for that path.
        if (ContextCompat.checkSelfPermission(getActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
        } else {
            onPermissionGranted(permission);
        }
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onPermissionGranted(String permission) {

    }
}
