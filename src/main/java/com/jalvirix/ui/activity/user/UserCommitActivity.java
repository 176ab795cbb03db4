/*
 * Collects feedback text, checks it as the user types, and submits it through HospitalApi. The
 * three TextWatcher callbacks share state. beforeTextChanged saves the text and cursor.
 * onTextChanged puts that saved text back when an insertion breaks inputPattern. afterTextChanged
 * trims text past 500 characters and posts the remaining count. The ignoreChange flag lets the
 * restoring setText pass through without being checked again. Tapping complete checks for blank
 * input and a network connection, then calls submitFeedback, which replaces any earlier request;
 * onDestroy cancels whatever request is still pending.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//建议提交界面
public class UserCommitActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    //日志TAG
    private static final String TAG = "UserCommitActivity";

    //数据请求
    private HospitalApi requester = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * Holds the latest submit request, so that a new submit or onDestroy can cancel it.
     */
    private Call call;

    //根据是否忽略改变，填充缓存
    private boolean ignoreChange;
    /**
     * Text and cursor position taken before each edit the user makes; onTextChanged restores both
     * when the edit is rejected.
     */
    private String previousText;
    private int previousCursor;



    //禁止输入特殊符号
    private Pattern inputPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\ ]+");


    //输入栏
    private EditText adviceInput;
    //取消
    private Button cancelButton;
    //完成
    private TextView completeView;
    //剩余字数显示
    private TextView wordCountView;
    //变化前字符
    private CharSequence beforeChangeText;
    //当前位置
    private int selectionStart;
    //结束位置
    private int selectionEnd;
    //长度
    private int textLength;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_community);
        initViews();
    }


    //取消网络请求
    private void cancelRequest() {
        // Cancels only a request that exists and is not already cancelled; when nothing has been
        // submitted, call is null and nothing happens.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }


    private void initViews() {
        adviceInput = (EditText) findViewById(R.id.et_advices);
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        completeView = (TextView) findViewById(R.id.tv_complete);
        wordCountView = (TextView) findViewById(R.id.tv_num);
        cancelButton.setOnClickListener(this);
        completeView.setOnClickListener(this);
        adviceInput.addTextChangedListener(this);
    }


    private void submitFeedback(String msg) {
        cancelRequest();
        // Any earlier request is cancelled first, so only the newest submit's callback can toast
        // or clear the input.
        call = requester.submitFeedback(this, msg, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
                // A failed request is only logged, and the user sees no message.
                LogManager.logDebug(TAG, "请求失败＝ request : " + request.toString());
            }

            @Override
            public void onResponse(Call request, final Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for logging and
                // parsing.
                String body = response.body().string();
                LogManager.logDebug(TAG, "返回实体为＝" + body);
                try {
                    final JSONObject json = new JSONObject(body);
                    String status = json.getString("status");
                    // A status of "0" means success. For any other status, the server's msg text
                    // is toasted, unless showOfflineDialogIfNeeded returns true.
                    if (status.equals("0")) {
                        ToastUtils.showToastRes(UserCommitActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT);
                        // The callback may not run on the main thread, so clearing the input goes
                        // through mainHandler. The text watcher also runs on that change.
                        mainHandler.post(new Runnable() {
                            public void run() {
                                adviceInput.setText("");
                            }
                        });
                    } else if (!showOfflineDialogIfNeeded(body)) {
                        showToastStr(UserCommitActivity.this, json.getString("msg"), true);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that has no status or msg field, is only
                    // printed; the user sees nothing.
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!ignoreChange) {
            // Skipped while ignoreChange is set, so the restoring setText does not overwrite the
            // snapshot it is restoring from.
            previousCursor = adviceInput.getSelectionEnd();
            previousText = s.toString();
            beforeChangeText = s;
        }

        LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + previousCursor);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!ignoreChange) {
            // Only insertions (count ≥ 1) are checked, so deletions always succeed. The whole text
            // must match. For example, typing "@" after "好的" gives "好的@", which fails, so the text
            // goes back to "好的" and the cursor to its saved position.
            if (count >= 1 && !inputPattern.matcher(s.toString()).matches()) {
                ignoreChange = true;
                adviceInput.setText(previousText);
                adviceInput.setSelection(previousCursor);
                adviceInput.invalidate();
            }
        } else {
            // The restoring setText brings us here with ignoreChange set; clearing it lets the
            // next edit by the user be checked again.
            ignoreChange = false;
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the selection after the change; the trim below deletes from one character before
        // the cursor to the selection end.
        selectionStart = adviceInput.getSelectionStart();
        selectionEnd = adviceInput.getSelectionEnd();
        //最大输入长度
        if (beforeChangeText.length() > 500) {
            //弹出提示
            ToastUtils.showToastText(this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT);
            //删除多出的字符
            s.delete(selectionStart - 1, selectionEnd);
            adviceInput.setText(s);
            //将光标移动到适合的位置
            adviceInput.setSelection(adviceInput.length());
        }

        // Saved in a field so that the posted Runnable reads the length at the time it runs.
        textLength = s.length();


        mainHandler.post(new Runnable() {
            public void run() {
                // With 480 characters, num is 20 and the label shows "20"; at 500 or more, the
                // label shows "0".
                int num = 500 - textLength;
                if (num > 0) {
                    wordCountView.setText("" + num);
                    adviceInput.setFocusable(true);
                } else {
                    wordCountView.setText("0");
                }
            }
        });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Cancel closes the screen. Complete submits only text that is not blank and only while a
        // network connection is reported.
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                String msg = adviceInput.getText().toString();
                if (CommonUtils.isBlank(msg)) {
                    ToastUtils.showToastRes(this, R.string.input_suggest, Toast.LENGTH_SHORT);
                } else if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.check_net, Toast.LENGTH_SHORT);
                } else {
                    checkNetwork();
                    submitFeedback(msg);
                }
                break;
        }
    }


    /**
     * 检查网络是否可用
     */
    private void checkNetwork() {
        // Only shows a toast; it returns nothing and does not stop the caller.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(UserCommitActivity.this, R.string.toast_check_network, Toast.LENGTH_SHORT);
        }
    }

}
