/*
 * Second recovery step: the user enters their real name, which is sent with the phone number and
 * SMS code saved by BackPassStep1Activity. A TextWatcher rejects each typed insertion that would
 * leave characters other than Chinese, Latin letters, digits and "·", and restores the text from
 * before that edit. A stricter pattern is applied on submit. Success opens step 3, and a RESULT_OK
 * from step 3 is passed back up so that step 1 closes too.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.api.BaseApi;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
第2 步
*/
public class BackPassStep2Activity extends BaseActivity implements View.OnClickListener {

    private Button confirmButton;
    private EditText realNameInput;
    /**
     * Filter applied to the whole text after each insertion; the stricter name rule is applied
     * only in onClick.
     */
    private Pattern namePattern;
    private UserApi userApi = (UserApi) new BaseApi<>().resolveApi(BaseApi.ApiType.USER);
    private Call pendingCall;
    private static final int REQUEST_CODE = 100;
    private int lastSelection;//上次编辑时的光标位置
    private String lastText;//上次编辑时,保存的字符串.
    private boolean needReset;//标记是否需要重置.
    private static final String TAG = "BackPassStep2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acvitity_user_authenticateuser);
        namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        realNameInput = (EditText) findViewById(R.id.et_realName);


//TextWatcher 限制只能输入中文、字母、数字和·
        realNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // While a restore is in progress, the snapshot is kept so that it still holds the
                // text from before the rejected edit.
                if (needReset) {
                } else {
                    lastSelection = realNameInput.getSelectionEnd();
                    lastText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (needReset) {
                    needReset = false;
                } else {
                    // Only edits that insert characters are checked; deletions are never undone.
                    if (count >= 1) {
                        Matcher matcher = namePattern.matcher(s.toString());
                        if (!matcher.matches()) {
                            needReset = true;
                            // setText runs the watcher again: beforeTextChanged skips the snapshot
                            // and onTextChanged clears needReset, so the restored text is not
                            // checked a second time. For example, typing "#" after valid text
                            // fails the filter and the previous text comes back.
                            realNameInput.setText(lastText);

                            realNameInput.invalidate();

                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


                // Runs after every change, including a restore, so the cursor always ends up at
                // the end of the text.
                realNameInput.setSelection(realNameInput.getText().length());
            }
        });


        confirmButton = (Button) findViewById(R.id.btn_confirm);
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
                String realNameText = realNameInput.getText().toString();
                if (CommonUtils.isBlank(realNameText)) {
                    ToastUtils.showToastText(this, "请输入真实姓名", Toast.LENGTH_SHORT);
                    return;
                }
                // Needs 2 to 5 Chinese characters, optionally followed by more 2-to-5-character
                // parts, each joined by "·". One character alone fails; letters and digits pass
                // the typing filter but fail here.
                if (!CommonUtils.matchesRegex(realNameText, "^[\u4e00-\u9fa5]{2,5}(?:·[\u4e00-\u9fa5]{2,5})*$")) {
                    ToastUtils.showToastText(this, "请输入正确的姓名", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // Cancels an earlier submission that is still running, so only the latest reply is
                // acted on.
                cancelPendingCall();
                // The phone number and code come from the static fields of step 1, as they were at
                // that screen's last button click.
                pendingCall = userApi.submitRealName(BackPassStep1Activity.phoneNumber, BackPassStep1Activity.verifyCode, realNameText, new HttpHelper.HttpCallback() {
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
                            // Status "0" opens step 3; any other status shows the server's message
                            // and stays here.
                            if (status.equals("0")) {
                                navigateToStep3();
                            } else {

                                showToastLong(BackPassStep2Activity.this, jsonObject.getString("msg"));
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

    private void navigateToStep3() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BackPassStep2Activity.this, BackPassStep3Activity.class);
                startActivityForResult(intent, REQUEST_CODE);

            }
        });

    }


    @Override
    protected void onDestroy() {
        cancelPendingCall();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes RESULT_OK upward, so that BackPassStep1Activity also finishes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
