/*
 * Screen where a user enters a phone number, requests a binding verification code, and then
 * submits the number and code to learn whether the phone is already registered. Each click
 * validates input and checks connectivity. It then cancels any earlier request of the same kind
 * and stores the new okhttp Call in pendingCalls under a fixed key, so one request per kind is
 * tracked. Response callbacks route UI changes through mainHandler: a successful code request
 * starts a countdown on the button, and a successful check opens BindingAccountRegisteredActivity
 * with a flag. When that screen returns RESULT_OK this one finishes too, and onDestroy stops the
 * timer and cancels tracked calls.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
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
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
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

/**
 * 用户绑定账号
 */
public class BindingAccountActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = "BindingAccountActivity";

    private static final int REQUEST_CODE = 100;

    /**
     * The two request URLs double as keys into pendingCalls, one key per request kind.
     */
    private static final String VERIFY_CODE_TASK_KEY = ApiUrls.getBindThirdPartyCodeUrl;
    private static final String REGISTER_TASK_KEY = ApiUrls.bindThirdPartyCheckMobileUrl;

    private UserApi userService = new BaseApi<UserApi>()
            .resolveApi(BaseApi.ApiType.USER);

    private EditText phoneEditText;
    private EditText codeEditText;
    private TextView verificationButton;
    private Button confirmButton;

    /**
     * Static so BindingAccountRegisteredActivity can read the number directly. Its content depends
     * on the last click: after a code request it holds the AES-encrypted, URL-encoded number, and
     * after the confirm button it holds the raw text from the input.
     */
    public static String phoneNumber;
    public static String verificationCode;

    /**
     * Created by startCountDown and null until the first successful code request, which is why
     * cancelCountDown checks it.
     */
    private VerifyCodeTimer countDownTimer;
    /**
     * Maps a request key to the latest Call of that kind; entries are written on the click path.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_bindingaccount);
        findViewById(R.id.backTV).setOnClickListener(this);
        initViews();
    }

    private void initViews() {
        phoneEditText = (EditText) findViewById(R.id.txt_phonenum);
        codeEditText = (EditText) findViewById(R.id.txt_verificationCode);

        verificationButton = (TextView) findViewById(R.id.btn_verification);
        confirmButton = (Button) findViewById(R.id.btn_confirmRegister);

        verificationButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Removes the tracked call for key and cancels it unless okhttp already marks it canceled.
     * Does nothing when no call is tracked.
     */
    private void cancelTask(String key) {
        Call call = pendingCalls.remove(key);
        if (call == null)
            return;
        if (!call.isCanceled())
            call.cancel();
    }

    /**
     * Cancels every tracked call but leaves the entries in the map; called from onDestroy.
     */
    private void cancelAllTasks() {
        for (Call call : pendingCalls.values()) {
            if (!call.isCanceled())
                call.cancel();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before the click is handled.
        VdsAgent.onClick(this, v);

        HashMap<String, String> params;
        switch (v.getId()) {
            case R.id.backTV:
                finish();
                break;
            case R.id.btn_verification:
                phoneNumber = phoneEditText.getText().toString();
                // The blank check comes first, so the format toast only appears for non-empty
                // input.
                if (CommonUtils.isBlank(phoneNumber)) {
                    ToastUtils.showToastText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                } else {
                    // Accepts 11 digits that start with 1 and have a second digit of 3 to 9:
                    // 13912345678 passes, while 12912345678 and 1391234567 fail.
                    if (!CommonUtils.matchesRegex(phoneNumber, "^1[3-9]\\d{9}$")) {
                        ToastUtils.showToastText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    } else {
                        // When offline, shows a toast and returns from onClick without making a
                        // call.
                        if (!NetworkUtils.isNetworkConnected(this)) {
                            ToastUtils.showToastRes(this,
                                    R.string.toast_check_network,
                                    Toast.LENGTH_SHORT);
                            return;
                        }
                        try {
                            // The number is AES-encrypted and then URL-encoded before it goes into
                            // the request, and the static field keeps this encoded form. Any
                            // exception from encryption or encoding falls to the catch below, and
                            // no request is sent.
                            phoneNumber = URLEncoder.encode(AesCipher.encrypt(phoneNumber), "utf-8");
                            // Cancels a still-running code request so that only the newest one is
                            // tracked and can change the button.
                            cancelTask(VERIFY_CODE_TASK_KEY);
                            Call httpCall = this.userService.requestBindCode(phoneNumber, new HttpHelper.HttpCallback() {
                                @Override
                                public void onFailure(Call request, IOException exception) {
                                    LogManager.logDebug(TAG, "请求失败＝ request : " + request.toString());
                                }

                                @Override
                                public void onResponse(Call request, Response response) throws IOException {

                                    // An okhttp body can be read only once, so it is kept in res
                                    // and reused for logging, parsing and the status check.
                                    String res = response.body()
                                            .string();
                                    LogManager.logDebug(TAG, "返回实体为＝" + res);
                                    JSONObject responseBody = JsonParseUtil.parseJsonObject(res);

                                    // The countdown starts only when both the HTTP status and the
                                    // JSON status are OK. Anything else re-enables the button
                                    // instead.
                                    if (response.isSuccessful()
                                            && JsonParseUtil
                                            .isStatusOk(res)) {
                                        startCountDown();
                                    } else {
                                        resetVerificationButton();
                                        // When the base class handles the response as an offline
                                        // case, no toast is shown.
                                        if (showOfflineDialogIfNeeded(res)) {
                                            return;
                                        }

                                        // Uses the server msg if the body parsed and has one;
                                        // otherwise shows the generic error string resource.
                                        String msg = responseBody != null ? responseBody
                                                .optString("msg") : "";
                                        if (TextUtils.isEmpty(msg)) {
                                            ToastUtils
                                                    .showToastRes(
                                                            BindingAccountActivity.this,
                                                            R.string.toast_get_verication_code_error,
                                                            Toast.LENGTH_SHORT);
                                        } else {
                                            BindingAccountActivity.this.showToastStr(BindingAccountActivity.this, msg, true);
                                        }
                                    }
                                }
                            });

                            // Stored after the call is created, under its key, so the next code
                            // request can cancel it.
                            pendingCalls.put(VERIFY_CODE_TASK_KEY, httpCall);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;
            case R.id.btn_confirmRegister:
                // Both values are read fresh here, so phoneNumber goes back to the raw input even
                // if a code request encoded it earlier.
                verificationCode = codeEditText.getText().toString();
                phoneNumber = phoneEditText.getText().toString();
                if (CommonUtils.isBlank(phoneNumber)) {
                    ToastUtils.showToastText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                }
                if (CommonUtils.isBlank(verificationCode)) {
                    ToastUtils.showToastText(this, "输入验证码", Toast.LENGTH_SHORT);
                    return;
                }
                if (!CommonUtils.matchesRegex(phoneNumber, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                // The code must be 4 to 16 digits: 1234 passes, while 123 or 12a4 fail.
                if (!CommonUtils.matchesRegex(verificationCode, "^\\d{4,16}$")) {
                    ToastUtils.showToastText(this, "请输入正确验证码", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this,
                            R.string.toast_check_network,
                            Toast.LENGTH_SHORT);
                    return;
                }
                params = new HashMap<String, String>();
                params.put("mobile", phoneNumber);
                params.put("identifycode", verificationCode);
                cancelTask(REGISTER_TASK_KEY);
                // Sends the raw number and code; no encryption is applied on this request.
                Call httpCall1 = this.userService.verifyBindCode(
                        phoneNumber, verificationCode,
                        new HttpHelper.HttpCallback() {
                            @Override
                            public void onFailure(Call request,
                                                  IOException exception) {
                                LogManager.logDebug(TAG, "请求失败＝ request : " + request.toString());

                            }

                            @Override
                            public void onResponse(Call request,
                                                   Response response) throws IOException {
                                String res = response.body().string();
                                LogManager.logDebug(TAG, "返回实体为＝" + res);

                                // A status of "0" means the check ran: data "true" means the
                                // number is already registered, and anything else is passed on as
                                // "false". A non-zero status shows the server msg. Missing keys or
                                // invalid JSON throw JSONException, which is only printed, so the
                                // user sees nothing.
                                try {
                                    JSONObject object = new JSONObject(res);
                                    if (object.getString("status")
                                            .equals("0")) {
                                        if (object.getString("data")
                                                .equals("true")) {
                                            startRegisteredActivity("true");
                                        } else {
                                            startRegisteredActivity("false");
                                        }
                                    } else {
                                        String msg = object.getString("msg");
                                        showToastLong(BindingAccountActivity.this, msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                // Tracked under its own key so the cancel at the top of this branch and onDestroy
                // can reach it.
                pendingCalls.put(REGISTER_TASK_KEY, httpCall1);
                break;

            default:
                break;
        }
    }

    private void startBackPassStep3() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BindingAccountActivity.this,
                        BackPassStep3Activity.class);
                startActivityForResult(intent, REQUEST_CODE);

            }
        });

    }

    /**
     * Opens the password step for result with REQUEST_CODE and passes s as the "flag" extra that
     * decides what that screen shows. It is posted through mainHandler because it is called from a
     * response callback.
     */
    private void startRegisteredActivity(final String s) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BindingAccountActivity.this,
                        BindingAccountRegisteredActivity.class);
                intent.putExtra("flag", s);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    /**
     * Stops any countdown and restores the button text and enabled state, posted through
     * mainHandler.
     */
    private void resetVerificationButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelCountDown();
                verificationButton
                        .setText(R.string.erification_code_obtain);
                verificationButton.setEnabled(true);
            }
        });
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Starts the countdown on the verification button and keeps the returned timer so
     * cancelCountDown can stop it later.
     */
    private void startCountDown() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                countDownTimer = VerifyCodeTimer
                        .startCountdown(verificationButton);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels tracked requests before the activity goes away.
        cancelCountDown();
        cancelAllTasks();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child result of RESULT_OK, such as a finished binding, closes this screen as well and
        // reports RESULT_CANCELED to its own caller. requestCode is not checked.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
