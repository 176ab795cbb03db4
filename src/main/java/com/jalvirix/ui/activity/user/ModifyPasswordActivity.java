/*
 * Changes the logged-in user's password. The button handler checks both fields locally, then
 * submitChange hashes each with MD5, records the user's mobile number in a shared preferences
 * file, and sends the change request with this activity as the callback. A successful reply sets
 * the stored user state to 1 and restarts to the login screen. Any other reply shows the server's
 * msg text or a stock failure message, unless the offline dialog handled it. A pending request is
 * cancelled before a new one starts and when the activity is destroyed.
 */
package com.jalvirix.ui.activity.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 修改密码界面
 *
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "ModifyPasswordActivity";

    private EditText oldPasswordEdit;

    private EditText newPasswordEdit;

    /**
     * The call in flight, if any, kept so cancelRequest can stop it.
     */
    private Call request;

    private UserApi userApi = new BaseApi<UserApi>().resolveApi(ApiType.USER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modifypwd);
        initViews();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getString(R.string.common_modify_pass));
        oldPasswordEdit = (EditText) findViewById(R.id.et_oldpass);
        newPasswordEdit = (EditText) findViewById(R.id.et_newpass);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    private void submitChange() {
        // The loading dialog shown here is closed in onFailure or onResponse. An earlier request
        // is cancelled first so it does not keep running alongside the new one.
        showLoadingDialog(this);
        // 修改密码
        cancelRequest();
        // Both passwords are sent as the values Md5Util.md5 returns for the typed text.
        String oldPassword = Md5Util.md5(oldPasswordEdit.getText().toString());
        String newPassword = Md5Util.md5(newPasswordEdit.getText().toString());
        UserAccount user = StatefulEntityDao.findOneActive(this);
        // The active user's mobile number is stored under mobile in medical_current_loginuser
        // before the request; apply writes it in the background. An active user must exist, since
        // its mobile is read without a null check.
        SharedPreferences pref = getSharedPreferences("medical_current_loginuser", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mobile", user.mobile);
        editor.apply();
        // checkNetwork only shows a toast; the request is sent whether or not a network is found.
        checkNetwork();
        request = userApi.changePassword(ModifyPasswordActivity.this, oldPassword, newPassword, this);
    }

    private void checkNetwork() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
        }
    }

    private void cancelRequest() {
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    private boolean isSuccess(String result) throws IOException {
        // True only when JsonParseUtil reports an OK status in the body.
        if (JsonParseUtil.isStatusOk(result)) {
            return true;
        }
        return false;
    }

    private JSONObject parseJson(String result) {
        JSONObject json = JsonParseUtil.parseJsonObject(result);
        return json;
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request before the activity is torn down.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_login:
                // Checks run in order and stop at the first failure: old blank, new blank, old
                // format, new format, then old equal to new. The format allows 6 to 16 letters,
                // digits, spaces, underscores or hyphens, so abc12 fails for being five
                // characters, while abc_12 passes.
                String oldpass = oldPasswordEdit.getText().toString();
                String newpass = newPasswordEdit.getText().toString();
                if (CommonUtils.isBlank(oldpass)) {
                    ToastUtils.showToastRes(this, R.string.mark_oldpassword, Toast.LENGTH_SHORT);
                } else if (CommonUtils.isBlank(newpass)) {
                    ToastUtils.showToastRes(this, R.string.mark_newpassword, Toast.LENGTH_SHORT);
                } else if (!CommonUtils.matchesRegex(oldpass, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastUtils.showToastRes(this, R.string.mark_oldpassworderror, Toast.LENGTH_SHORT);
                } else if (!CommonUtils.matchesRegex(newpass, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastUtils.showToastRes(this, R.string.mark_newpassworderror, Toast.LENGTH_SHORT);
                } else if (oldpass.equals(newpass)) {
                    ToastUtils.showToastRes(this, R.string.original_password_isnot_oldpassword, Toast.LENGTH_SHORT);
                } else {
                    submitChange();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogManager.logDebug(TAG, " onFailure : " + call.toString());
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        // The body can be read only once, so it is kept for both the status check and the error
        // message.
        String result = response.body().string();
        // Success needs both an HTTP success code and an OK status. The stored user state is set
        // to 1 before restartToLogin sends the user back to log in with the new password.
        if (response.isSuccessful() && isSuccess(result)) {
            ToastUtils.showToastRes(this, R.string.modify_password_sucess_relogin, Toast.LENGTH_SHORT);
            setUserState(1);
            restartToLogin(this);
        } else if (!showOfflineDialogIfNeeded(result)) {// 是否被顶掉线
            // The server's msg field is shown when the body parses and msg is non-empty; otherwise
            // the stock failure text is used.
            JSONObject json = parseJson(result);
            String msg = "";
            if (json != null) {
                msg = json.optString("msg");
            }
            if (TextUtils.isEmpty(msg)) {
                ToastUtils.showToastRes(this, R.string.modify_password_fail, Toast.LENGTH_SHORT);
            } else {
                showToastLong(this, msg);
            }
        }
    }
}
