/*
 * Runs the first screen of password recovery: the user asks for an SMS code for a phone number,
 * then submits the number and code to move on to the real-name step or straight to the
 * new-password step. The phone number is checked and saved to SharedPreferences, and the send-code
 * request goes out with the number AES-encrypted. A successful reply starts a countdown on the
 * send button. The typed number and code are kept in public static fields that
 * BackPassStep2Activity and BackPassStep3Activity read when they submit. When a later step returns
 * RESULT_OK, this screen finishes too.
 */
package com.jalvirix.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
第1 2步
1.根据手机号 发送短信验证码  2.在输入手机号和验证码跳出下一界面，得到实名
*/
public class BackPassStep1Activity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BackPassStep1Activity";
    /**
     * Read by steps 2 and 3 as the credentials they submit, so both fields hold whatever was typed
     * at the last click of the send-code or next button, whether or not that click passed
     * validation.
     */
    public static String phoneNumber;
    public static String verifyCode;
    /**
     * Used when starting step 2 or 3; onActivityResult looks only at the result code, not at this
     * value.
     */
    private static final int REQUEST_CODE = 100;

    private TextView sendCodeButton;
    private Button confirmButton;
    private EditText phoneInput;
    private EditText codeInput;
    /**
     * Stays null until a send-code reply with status "0" starts the countdown, which is why
     * cancelCountDown checks it.
     */
    private VerifyCodeTimer countDownTimer;

    private UserApi userApi = (UserApi) new BaseApi<>().resolveApi(BaseApi.ApiType.USER);
    /**
     * Holds at most one call per tag, because each new request cancels the earlier call stored
     * under the same tag before putting its own.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();
    /**
     * These endpoint constants serve here only as map keys, giving one tag for send-code and one
     * for confirm.
     */
    private static final String requestTagSendCode = ApiUrls.getFindPwdCodeUrl;
    private static final String requestTagConfirm = ApiUrls.validateMobileInfoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_forgetpass);
        initViews();
    }

    /**
     * Pre-fills the phone field with the number saved at the last send-code click and puts the
     * cursor after it.
     */
    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.txt_phonenum);
        SharedPreferences sharedPreferences = getSharedPreferences("forgetpass_phone", Context.MODE_PRIVATE);
        // The null default makes a missing key count as blank, so nothing is filled in on first
        // use.
        if (sharedPreferences != null && !CommonUtils.isBlank(sharedPreferences.getString("mobile", null))) {
            String oldPhone = sharedPreferences.getString("mobile", "");
            phoneInput.setText(oldPhone);
            phoneInput.setSelection(oldPhone.length());
        }
        codeInput = (EditText) findViewById(R.id.txt_verificationCode);
        sendCodeButton = (TextView) findViewById(R.id.btn_verification);
        confirmButton = (Button) findViewById(R.id.btn_confirmRegister);


        findViewById(R.id.tv_cancel).setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }


    /**
     * Removes the tag's entry before cancelling; an unknown tag returns null and nothing happens.
     */
    private void cancelPendingCall(String tag) {
        Call call = pendingCalls.remove(tag);
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Cancels every tracked call but leaves the entries in the map; it is called only from
     * onDestroy.
     */
    private void cancelAllPendingCalls() {
        for (Call call : pendingCalls.values()) {
            if (!call.isCanceled()) call.cancel();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_verification://请求短信验证码
                // The static field is written before any check, so even a rejected number replaces
                // the shared value.
                phoneNumber = phoneInput.getText().toString();
                if (CommonUtils.isBlank(phoneNumber)) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                }
                // Accepts exactly 11 digits, with 1 first and 3 to 9 second: a number starting
                // "12" fails, one starting "19" with nine more digits passes.
                if (!CommonUtils.matchesRegex(phoneNumber, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(BackPassStep1Activity.this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }

                // Any exception in this block, including one from encryption or encoding, is only
                // printed; the user sees no message.
                try {
                    String mobile = AesCipher.encrypt(phoneNumber);
                    String URLPhone = URLEncoder.encode(mobile, "utf-8");
                    // Cancels a send-code request that is still running, so repeated taps leave
                    // only the latest one.
                    cancelPendingCall(requestTagSendCode);
                    // The number is saved before the request goes out, so it is pre-filled next
                    // time even if the request fails.
                    SharedPreferences sharedPreferences = getSharedPreferences("forgetpass_phone",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("mobile", phoneNumber);
                    editor.apply();
                    showLoadingDialog(BackPassStep1Activity.this);

                    Call call = userApi.requestResetCode(URLPhone, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call httpCall, IOException ex) {
                            LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                            dismissLoadingDialog();

                        }

                        @Override
                        public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                            dismissLoadingDialog();
                            String result = httpResponse.body().string();
                            LogManager.logDebug(TAG, "返回实体为＝" + result);
                            try {
                                JSONObject resultObject = new JSONObject(result);
                                String status = resultObject.getString("status");
                                // Only three statuses give feedback: "0" starts the countdown,
                                // "10002" shows the server message and opens registration, "1"
                                // shows the message; any other status does nothing visible.
                                if (status.equals("0")) {

                                    // The countdown changes sendCodeButton, so it is posted
                                    // through mainHandler instead of running inside the HTTP
                                    // callback.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            countDownTimer = VerifyCodeTimer.startCountdown(sendCodeButton);
                                        }
                                    });

                                } else if (status.equals("10002")) {
                                    showToastLong(BackPassStep1Activity.this, resultObject.getString("msg"));
                                    // Registration opens on top of this screen, which stays open
                                    // underneath.
                                    Intent intent = new Intent(BackPassStep1Activity.this, RegisterActivity.class);

                                    startActivity(intent);
                                } else if (status.equals("1")) {

                                    showToastLong(BackPassStep1Activity.this, resultObject.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    pendingCalls.put(requestTagSendCode, call);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_confirmRegister://下一步

                // Both values are read again here, so steps 2 and 3 use the number and code shown
                // at this click, not the ones used for sending.
                verifyCode = codeInput.getText().toString();
                phoneNumber = phoneInput.getText().toString();
                if (CommonUtils.isBlank(phoneNumber)) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                }
                if (CommonUtils.isBlank(verifyCode)) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "输入验证码", Toast.LENGTH_SHORT);
                    return;
                }
                if (!CommonUtils.matchesRegex(phoneNumber, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                // The code must be 4 to 16 digits only: "123" fails, "4821" passes.
                if (!CommonUtils.matchesRegex(verifyCode, "^\\d{4,16}$")) {
                    ToastUtils.showToastText(BackPassStep1Activity.this, "请输入正确验证码", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(BackPassStep1Activity.this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }

                HashMap<String, String> hashMap = new HashMap();
                hashMap.put("mobile", phoneNumber);
                hashMap.put("identifycode", verifyCode);
                cancelPendingCall(requestTagConfirm);
                // Unlike the send-code request, this call passes the phone number as typed,
                // without encryption.
                Call call = userApi.verifyResetCode(phoneNumber, verifyCode, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException ex) {
                        LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                    }

                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        String result = httpResponse.body().string();
                        LogManager.logDebug(TAG, "返回实体为＝" + result);
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            String status = resultObject.getString("status");
                            if (status.equals("0")) {
                                String message = resultObject.getString("data");
                                // 1：直接进入重置密码页面，否则先进入实名认证页面
                                if (message.equals("1")) {
                                    navigateToStep3();
                                } else {
                                    navigateToStep2();
                                }

                            } else {

                                showToastLong(BackPassStep1Activity.this, resultObject.getString("msg"));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                pendingCalls.put(requestTagConfirm, call);
                break;
        }
    }

    /**
     * Posted through mainHandler, then started for a result so that onActivityResult learns when
     * the reset has finished.
     */
    private void navigateToStep3() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep1Activity.this, BackPassStep3Activity.class);
                startActivityForResult(intent, REQUEST_CODE);

            }
        });

    }

    /**
     * Same as navigateToStep3, but opens the real-name check first; step 2 opens step 3 itself
     * when the name is accepted.
     */
    private void navigateToStep2() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep1Activity.this, BackPassStep2Activity.class);
                startActivityForResult(intent, REQUEST_CODE);

            }
        });

    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels tracked requests before the activity is torn down.
        cancelCountDown();
        cancelAllPendingCalls();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK comes back once the password reset has finished, from step 3 directly or
        // passed on by step 2. This screen then closes with RESULT_CANCELED. Any other result
        // leaves it open for another try.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
