/*
 * Logs a user in by phone number and password in two steps. A tap on the login button validates
 * both fields, hashes the password with MD5, and calls checkLoginDevice with the deviceNum stored
 * on the local account for that number. onResponse tells the two replies apart by request URL.
 * State 0 goes straight to loginWithPassword, while state 1 opens a dialog whose confirm button
 * sends the same login. A successful login body is passed to LoginUtil, the active account's
 * mobile is saved to shared preferences, and MainActivity is opened. The phone and hash stay in
 * fields between these requests.
 */
package com.jalvirix.ui.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.LoginUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description： UserLoginActivity<br>
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "LoginActivity";
    /**
     * Request code for RegisterActivity; a RESULT_OK reply to it makes this screen finish with
     * RESULT_OK as well.
     */
    private static final int REQUEST_REGISTER = 1000;
    private EditText phoneEdit;
    private EditText passwordEdit;
    /**
     * Latest request from userService, kept so cancelCall can cancel it before a new check and in
     * onDestroy.
     */
    private Call call;
    /**
     * MD5 of the last validated password, kept for the later loginWithPassword call and passed to
     * LoginUtil on success.
     */
    private String encryptedPassword;
    private String phone;
    private Dialog dialog;
    private UserApi userService;

    public LoginActivity() {
        // The API is resolved in the constructor, so it is ready before onCreate.
        this.userService = (UserApi) new BaseApi<>().resolveApi(BaseApi.ApiType.USER);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_login_main);
        this.initViews();
    }

    private void initViews() {
        this.findViewById(R.id.tv_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_share).setOnClickListener(this);
        Button loginButton = (Button) this.findViewById(R.id.btn_login);
        TextView registerTextView = (TextView) this.findViewById(R.id.tv_notRegister);
        TextView retrieveTextView = (TextView) this.findViewById(R.id.tv_forgetPass);
        loginButton.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        retrieveTextView.setOnClickListener(this);
        this.phoneEdit = (EditText) this.findViewById(R.id.txt_phone_num);
        // Pre-fills the phone field from the "mobile" value that saveMobile writes to the same
        // preference file.
        SharedPreferences share = this.getSharedPreferences("medical_current_loginuser", MODE_PRIVATE);
        if (share != null && !CommonUtils.isBlank(share.getString("mobile", null))) {
            String mobile = share.getString("mobile", "");
            this.phoneEdit.setText(mobile);
            this.phoneEdit.setSelection(mobile.length());
        }

        this.passwordEdit = (EditText) this.findViewById(R.id.txt_password);
    }

    private void cancelCall() {
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }

    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Unlike tv_cancel, this path also calls killAppIfNeeded after finishing.
            case R.id.backBtn:
                this.finish();
                this.killAppIfNeeded();
                break;
            case R.id.tv_cancel:
                this.finish();
                break;
            case R.id.btn_login:
                String phoneNoxx = this.phoneEdit.getText().toString();
                String password = this.passwordEdit.getText().toString();
                if (CommonUtils.isBlank(phoneNoxx)) {
                    ToastUtils.showToastText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                }

                // Accepts 11 digits that start with 1 and have a second digit from 3 to 9. For
                // example, 13900000000 passes and 12900000000 fails.
                if (!CommonUtils.matchesRegex(phoneNoxx, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }

                if (CommonUtils.isBlank(password)) {
                    ToastUtils.showToastText(this, "输入你的密码", Toast.LENGTH_SHORT);
                    return;
                }

                // Allows 6 to 16 characters drawn from letters, digits, space, underscore and
                // hyphen. The checks run in order, so only the first failing one is shown.
                if (!CommonUtils.matchesRegex(password, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastUtils.showToastText(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
                    return;
                }

                if (NetworkUtils.isNetworkConnected(this)) {
                    this.showLoadingDialog(this);
                    // Only the hash is kept; it is stored with the phone for the second request.
                    String md5Pass = Md5Util.md5(password);
                    this.phone = phoneNoxx;
                    this.encryptedPassword = md5Pass;
                    // An unknown number has no local account, so an empty string is sent.
                    String oldMd5Pass = this.getStoredPassword(phoneNoxx);
                    // Cancelling first keeps only one outstanding request when the button is
                    // tapped again.
                    this.cancelCall();
                    // The status check goes out first, not the login; onResponse continues the
                    // flow when its URL is getLoginStatusUrl.
                    this.call = this.userService.checkLoginDevice(phoneNoxx, oldMd5Pass, this);
                    return;
                }

                // Reached only when no network is connected; no request is made.
                ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                break;
            case R.id.tv_forgetPass:
                this.startActivity(new Intent(this, BackPassStep1Activity.class));
                // Sets RESULT_OK without finishing, so the caller receives it whenever this screen
                // later closes.
                this.setResult(RESULT_OK);
                break;
            case R.id.tv_notRegister:
                Intent intent = new Intent(this, RegisterActivity.class);
                this.startActivityForResult(intent, REQUEST_REGISTER);
                break;
            // The cancel and confirm ids belong to the dialog kept in the dialog field; cancel
            // only dismisses it and sends nothing.
            case R.id.userout_btn_cancel:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case R.id.userout_btn_sure:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                this.showLoadingDialog(this);
                // Confirming sends the login with the phone and hash saved by the earlier
                // btn_login tap.
                call = userService.loginWithPassword(phone, encryptedPassword, this);
                break;
        }

    }

    private void enterMain() {
        // Posted to mainHandler, so the dismissal and the navigation run through that handler
        // rather than on the calling thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Intent的标志位在这里添加Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // RESULT_OK tells the launching screen that login succeeded before this activity
                // finishes.
                LoginActivity.this.setResult(RESULT_OK);
                LoginActivity.this.finish();
            }
        });
    }

    //将其他手机号账号的state置为1, 返回该手机号账号的id
    private int resetStateForMobile(String mobile) {
        // Every local account with a different mobile gets state 1, and the row id of the matching
        // one is kept. With no match the method returns -1; if several accounts match, the last
        // one's id wins.
        List<UserAccount> accounts = StatefulEntityDao.findAll(this);
        int temp = -1;
        for (UserAccount a : accounts) {
            if (!a.getMobile().equals(mobile)) {
                a.setState(1);
            } else {
                temp = a.getRowId();
            }
        }
        // All accounts go back in one call with "state" passed as the column argument, including
        // the matching account, whose state is left as loaded.
        StatefulEntityDao.updateAll(this, accounts, "state");
        return temp;
    }


    /**
     * Returns the deviceNum of the account found by mobile, which btn_login sends as the check
     * call's second argument; with no account it returns an empty string.
     */
    private String getStoredPassword(String mobile) {
        UserAccount userAccount;
        userAccount = StatefulEntityDao.findOne(this, "mobile='" + mobile + "'", null, false);
        if (userAccount != null) {
            return userAccount.deviceNum;
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration closes this screen and passes RESULT_OK onward; every
        // result still reaches the base handler.
        if (resultCode == RESULT_OK && requestCode == REQUEST_REGISTER) {
            this.setResult(RESULT_OK);
            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onDestroy() {
        // Dismisses any loading dialog and cancels the pending request together with the screen.
        this.dismissLoadingDialog();
        this.cancelCall();
        super.onDestroy();
    }

    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
            this.killAppIfNeeded();
        }

        return super.onKeyUp(keyCode, event);
    }

    private boolean isValidJson(String jsonString) {
        // A body counts only when JsonParseUtil reports an ok status; onResponse also requires an
        // HTTP success code.
        return JsonParseUtil.isStatusOk(jsonString);
    }

    protected JSONObject parseJson(String jsonString) {
        return JsonParseUtil.parseJsonObject(jsonString);
    }

    /**
     * Writes the active account's mobile, read after LoginUtil has handled the login body, under
     * the key that initViews reads back; apply saves it asynchronously.
     */
    public void saveMobile() {
        UserAccount currentUser = StatefulEntityDao.findOneActive(this);
        SharedPreferences sharedPre = this.getSharedPreferences("medical_current_loginuser", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putString("mobile", currentUser.mobile);
        editor.apply();
    }

    /**
     * A network failure only closes the loading dialog and logs; the user sees no message.
     */
    public void onFailure(Call call, IOException ex) {
        this.dismissLoadingDialog();
        LogManager.logError(TAG, "on failure : " + call.toString() + " ex: " + ex.toString());
    }

    public void onResponse(Call call, Response response) throws IOException {
        this.dismissLoadingDialog();
        // A response body can be read only once, so it is kept as a string for logging and
        // parsing.
        String stringBody = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + stringBody);
        // The request URL decides which of the two calls this reply belongs to.
        String url = response.request().url().toString();
        if (response.isSuccessful() && this.isValidJson(stringBody)) {
            if (url.equals(ApiUrls.loginUrl)) {
                try {
                    JSONObject jsonBody = JsonParseUtil.parseJsonObject(stringBody);
                    LogManager.logDebug(TAG, "data为＝" + jsonBody.getString("data"));
                    // getString turns a JSON null into the text "null", which the check below
                    // compares against.
                    String data = jsonBody.getString("data");
                    //当data为null或者status不为0的时候走下面的处理
                    if (jsonBody.getString("status").equals("0") && !data.equals("null")) {
                        LoginUtil.handleLoginResult(this, stringBody, this.encryptedPassword);
                        this.saveMobile();
                        this.enterMain();
                        return;
                    }

                    // When no offline dialog is shown, the server's msg is shown as a toast
                    // instead.
                    if (!this.showOfflineDialogIfNeeded(stringBody)) {
                        this.showToastStr(this, jsonBody.getString("msg"), true);
                    }
                } catch (JSONException exx) {
                    // A missing data, status or msg key ends here with only a stack trace; the
                    // finally block still closes the dialog.
                    exx.printStackTrace();
                } finally {
                    this.dismissLoadingDialog();
                }
            } else if (url.equals(ApiUrls.getLoginStatusUrl)) {
                JSONObject jsonObject = JsonParseUtil.parseJsonObject(stringBody);
                int state;
                // optInt yields 0 when data is absent or cannot be read as a number. So {"data":1}
                // opens the dialog, while {"data":0} or a missing data key logs in directly.
                state = jsonObject.optInt("data");
                LogManager.logDebug(TAG, "state为＝" + state);
                if (state == 0) {
                    // State 0 sends the login right away, using the fields saved on the button
                    // tap.
                    this.call = this.userService.loginWithPassword(this.phone, this.encryptedPassword, this);
                } else if (state == 1) {
                    // State 1 builds the dialog through mainHandler and keeps it in the field so
                    // the click handler can dismiss it; any other state does nothing.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.dialog = DialogHelper.showUserOutDialog(LoginActivity.this, LoginActivity.this);
                        }
                    });
                }

            }
        } else {
            // On an HTTP error or a failed status, msg is taken from the body when it parses and
            // is empty otherwise; only the login call shows it.
            JSONObject object = this.parseJson(stringBody);
            String msg = object != null ? object.optString("msg") : "";
            if (url.equals(ApiUrls.loginUrl)) {
                this.showToastStr(this, msg, true);
            } else if (url.equals(ApiUrls.getLoginStatusUrl)) {
                //查询登录状态失败
            }
        }

    }

}
