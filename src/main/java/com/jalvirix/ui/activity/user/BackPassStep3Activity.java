/*
 * Final recovery step: the user sets a new password, which is checked, passed through Md5Util.md5
 * and sent with the phone number and SMS code from BackPassStep1Activity's static fields. On
 * status "0", restartToLogin shows a success toast, opens the login screen and finishes with
 * RESULT_OK. That result travels back through onActivityResult in steps 2 and 1, which close in
 * turn.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
第3 步
*/
public class BackPassStep3Activity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BackPassStep3Activity";
    private Button confirmButton;
    private EditText passwordInput;
    private UserApi userApi = (UserApi) new BaseApi<>().resolveApi(BaseApi.ApiType.USER);
    /**
     * The only request this screen tracks; a new submit cancels it, and so does onDestroy.
     */
    private Call pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_resetpwd);
        initViews();
    }

    private void initViews() {
        passwordInput = (EditText) findViewById(R.id.txt_setPassword);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_confirm:
                String password = passwordInput.getText().toString();
                if (CommonUtils.isBlank(password)) {
                    ToastUtils.showToastText(BackPassStep3Activity.this, "请输入新密码", Toast.LENGTH_SHORT);
                    return;
                }
                // Allows 6 to 16 characters from letters, digits, space, underscore and hyphen:
                // "abc12" (5 characters) fails, "abc123" passes.
                if (!CommonUtils.matchesRegex(password, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastUtils.showToastText(BackPassStep3Activity.this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(BackPassStep3Activity.this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // Only the Md5Util.md5 result is passed to resetPassword, never the typed text.
                String md5Password = Md5Util.md5(password);
                // Cancels an earlier reset request that is still running before starting a new
                // one.
                cancelPendingCall();
                pendingCall = userApi.resetPassword(BackPassStep1Activity.phoneNumber, BackPassStep1Activity.verifyCode, md5Password, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException ex) {
                        LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                    }

                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        String result = httpResponse.body().string();
                        LogManager.logDebug(TAG, "返回实体为＝" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.getString("status");
                            // Status "0" goes to login; any other status shows the server message
                            // and keeps the screen open.
                            if (status.equals("0")) {
                                LogManager.logTrace(TAG, "-----找回请求第3步成功");
                                restartToLogin();
                            } else {
                                showToastLong(BackPassStep3Activity.this, jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void restartToLogin() {
        // The toast is posted through mainHandler by CommonUtils.postToast rather than shown
        // directly.
        CommonUtils.postToast(BackPassStep3Activity.this, mainHandler, "重新设置密码成功,请重新登录");
        Intent intent = new Intent(BackPassStep3Activity.this, LoginActivity.class);
        // setFlags replaces any flags already on the intent with this one alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        // RESULT_OK is what makes step 2 and step 1 finish in their onActivityResult.
        setResult(RESULT_OK);
        finish();
    }
}
