/*
 * Lets the signed-in user move their account to a new mobile number in two server round trips. The
 * first asks for a verification code for the typed number; the second sends the number, the code
 * and the MD5 digest of the password. onClick checks the fields and starts one of the two
 * requests, and each Call is kept in pendingCalls under a key equal to its URL constant. The
 * shared onResponse and onFailure callbacks route each result by comparing the request URL with
 * those same constants. A successful code request starts the resend countdown, and a successful
 * change updates the local account, while onDestroy cancels the timer and the pending calls.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyRegisterPhoneActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "ModifyRegisterPhoneActivity";

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;

    private Button confirmButton;
    private TextView verifyView;
    /**
     * Assigned only inside the main-thread runnable after a successful code response, so it stays
     * null until then; cancelTimer checks for that.
     */
    private CountDownTimer countDownTimer;

    /**
     * Resolved once per instance by casting BaseApi's USER service; every request below goes
     * through it and passes this activity as its callback.
     */
    private UserApi apiService = (UserApi) new BaseApi<>().resolveApi(BaseApi.ApiType.USER);
    /**
     * A repeated request of the same kind overwrites the earlier entry under its tag, and
     * submitModify removes and cancels the old change call before storing the new one.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();
    /**
     * These constants are also routing keys: the callbacks match a result only when the request
     * URL string equals one of them exactly.
     */
    private static final String codeRequestTag = ApiUrls.getUpdateMobileCodeUrl;
    private static final String modifyRequestTag = ApiUrls.updateUserMobileUrl;
    private static final String logoutRequestTag = ApiUrls.logoutUrl;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.acvitity_user_modifyregisterphone);
        CommonUtils.bindBackButton(this);
        initViews();
    }

    private void initViews() {
        phoneEdit = (EditText)findViewById(R.id.txt_phone_num);
        codeEdit = (EditText)findViewById(R.id.txt_verificationCode);
        passwordEdit = (EditText) findViewById(R.id.txt_password);

        verifyView = (TextView)findViewById(R.id.btn_verification);
        verifyView.setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    /**
     * Opens the loading dialog and cancels any earlier change call still running, so only the
     * latest submission reports back. onResponse or onFailure closes the dialog.
     */
    private void submitModify() {
        showLoadingDialog(this);
        Call oldCall = pendingCalls.remove(modifyRequestTag);
        if (oldCall != null && ! oldCall.isCanceled()) {
            oldCall.cancel();
        }

        String mobile = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        // The password goes out as the MD5 digest of the raw text, never as typed.
        String password = Md5Util.md5(passwordEdit.getText().toString());

        Call call = apiService.changeMobile(this, mobile, code, password, this);
        pendingCalls.put(modifyRequestTag, call);

    }

    /**
     * Cancels every tracked call, including a running change submission, before asking for a new
     * code. The number is AES-encrypted and then URL-encoded as UTF-8. Any exception from
     * encryption, encoding or the call is printed and otherwise swallowed.
     */
    private void requestVerificationCode() {
        try {
            cancelPendingCalls();
            LogManager.logDebug(TAG, " requestVerificationCode : ");
            String phone = phoneEdit.getText().toString();
            String encryPhone = URLEncoder.encode(AesCipher.encrypt(phone), "utf-8");

            Call call = apiService.requestMobileChange(this, encryPhone, this);
            pendingCalls.put(codeRequestTag, call);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes this activity as the callback, so the user-info response is also routed through the
     * URL comparison in onResponse.
     */
    private void refreshUser() {
        apiService.getUserInfo(this, this);
    }

    private boolean checkJsonResponse(String jsonStr) throws IOException {
        return JsonParseUtil.isStatusOk(jsonStr);
    }

    /**
     * Stores the number currently typed in phoneEdit, not a value returned by the server. It
     * updates only the mobile column of the active account row and mirrors the number into the
     * medical_current_loginuser preferences. It expects findOneActive to return an account.
     */
    private void saveUserInfo() {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        account.setMobile(phoneEdit.getText().toString());
        StatefulEntityDao.update(this, account, "mobile");
        getSharedPreferences("medical_current_loginuser", MODE_PRIVATE).edit().putString("mobile", account.mobile).apply();
    }

    /**
     * May return null for a body that isn't JSON, which is why the failure branch checks it before
     * reading msg.
     */
    private JSONObject parseResponse(String jsonStr) {
        return JsonParseUtil.parseJsonObject(jsonStr);
    }

    /**
     * Cancels each tracked call that isn't already cancelled; the entries themselves stay in the
     * map.
     */
    private void cancelPendingCalls() {
        for (Call each : pendingCalls.values()) {
            if (! each.isCanceled()) {
                each.cancel();
            }
        }
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        cancelPendingCalls();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View arg0) {
        VdsAgent.onClick(this, arg0);
        LogManager.logDebug(TAG, " view id : " + arg0.getId());
        // Read once, because both buttons validate the phone number.
        String phone = phoneEdit.getText().toString();

        switch (arg0.getId()) {
            case R.id.btn_confirm:
                String code = codeEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // The checks run in order and stop at the first failure, each with its own toast.
                // The phone must be 11 digits: a 1, then 3 to 9, then nine digits, so 13812345678
                // passes and 12812345678 fails. The code must be 4 to 16 digits, and the password
                // 6 to 16 letters, digits, spaces, underscores or hyphens.
                if (CommonUtils.isBlank(phone)) {
                    ToastUtils.showToastText(this,"输入你的手机号",Toast.LENGTH_SHORT);
                } else if (!CommonUtils.matchesRegex(phone, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastRes(this, R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                } else if (CommonUtils.isBlank(code)) {
                    ToastUtils.showToastText(this,"输入验证码",Toast.LENGTH_SHORT);
                } else if (!CommonUtils.matchesRegex(code, "^\\d{4,16}$")) {
                    ToastUtils.showToastRes(this, R.string.input_right_common_valcode, Toast.LENGTH_SHORT);
                }
                else if (CommonUtils.isBlank(password)) {
                    ToastUtils.showToastText(this,"输入密码",Toast.LENGTH_SHORT);
                }
                else if (!CommonUtils.matchesRegex(password, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastUtils.showToastText(this,"请输入6-16位字母数字",Toast.LENGTH_SHORT);
                }
                else {
                    // checkNetwork only shows a toast when offline; submitModify is called either
                    // way.
                    checkNetwork();
                    submitModify();
                }
                break;

            case R.id.btn_verification:
                if (CommonUtils.isBlank(phone)) {
                    ToastUtils.showToastText(this,"输入你的手机号",Toast.LENGTH_SHORT);
                } else if (!CommonUtils.matchesRegex(phone, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastRes(this, R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                } else {
                    LogManager.logDebug(TAG, " view id : " + arg0.getId());
                    // The dialog opened here is closed in onResponse or onFailure.
                    showLoadingDialog(this);
                    requestVerificationCode();
                }
                break;

            default:
                break;
        }
    }

    private void checkNetwork() {
        if (! NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogManager.logDebug(TAG, " onFailure : " + call.toString());
        if (call.request().url().toString().equals(codeRequestTag)) {
            dismissLoadingDialog();
        } else if (call.request().url().toString().equals(modifyRequestTag)) {
            // 关闭加载框并提示修改失败
            dismissLoadingDialog();
            ToastUtils.showToastRes(this, R.string.toast_modify_phone_num_error, Toast.LENGTH_SHORT);
        } else if (call.request().url().toString().equals(logoutRequestTag)) {
            dismissLoadingDialog();
            restartToLogin(this);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        LogManager.logDebug(TAG, " onResponse : " + response.toString());

        String tag = response.request().url().toString();
        String jsonStr = response.body().string();
        if (response.isSuccessful() && checkJsonResponse(jsonStr)) { // 服务器已成功处理响应

            LogManager.logDebug(TAG, " 返回实体为＝" + jsonStr);

            if (tag.equals(codeRequestTag)) {
                JSONObject json = parseResponse(jsonStr);
                // Posted through mainHandler because the countdown updates verifyView, which has
                // to be touched on the main thread.
                mainHandler.post(new Runnable() {
                    public void run() {
                        countDownTimer = VerifyCodeTimer.startCountdown(verifyView);
                    }
                });
            }
            else if (tag.equals(modifyRequestTag)) {
                LogManager.logDebug(TAG, "提交修改注册手机号码接口成功");
                dismissLoadingDialog();
                ToastUtils.showToastRes(this, R.string.toast_modify_phone_num_success, Toast.LENGTH_SHORT);
                // Both steps run at once; saveUserInfo writes local storage without waiting for
                // the refreshed user info.
                refreshUser();
                saveUserInfo();
            } else if (tag.equals(logoutRequestTag)) {
                restartToLogin(this);
            }
        } else { // 请求失败或业务逻辑异常，见 jsonStr 中的错误信息
            // msg stays empty when the body doesn't parse. An empty msg gives the generic error
            // toast for code and change requests. Otherwise showOfflineDialogIfNeeded gets the
            // first chance, and the server message is toasted only if it returns false.
            JSONObject json = parseResponse(jsonStr);
            String msg = "";
            if (json != null) {
                msg = json.optString("msg");
            }

            if (tag.equals(codeRequestTag)) {
                if (TextUtils.isEmpty(msg)) {
                    ToastUtils.showToastRes(this, R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
                } else if (! showOfflineDialogIfNeeded(jsonStr)) {
                    showToastLong(this, msg);
                }
            }
            else if (tag.equals(modifyRequestTag)) {
                dismissLoadingDialog();
                if (TextUtils.isEmpty(msg)) {
                    ToastUtils.showToastRes(this, R.string.toast_modify_phone_num_error, Toast.LENGTH_SHORT);
                } else if (! showOfflineDialogIfNeeded(jsonStr)) {
                    showToastLong(this, msg);
                }
            } else if (tag.equals(logoutRequestTag)) {
                dismissLoadingDialog();
                if (! showOfflineDialogIfNeeded(jsonStr)) {
                    showToastLong(this, msg);
                }
            }
        }
    }

}
