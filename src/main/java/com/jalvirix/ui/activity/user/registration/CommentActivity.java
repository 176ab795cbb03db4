/*
 * Collects a star rating, free text and an anonymous flag for a medical record whose id comes from
 * the "recordId" extra. The activity is its own TextWatcher: beforeTextChanged saves the text and
 * cursor, and onTextChanged restores them when inserted text breaks contentPattern.
 * afterTextChanged cuts input beyond 200 characters. onClick checks for a rating and non-empty
 * text before calling submitComment. A successful response sets result code 7008 with the record
 * id and finishes on the main thread.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*评价医生*/
public class CommentActivity extends BaseActivity implements TextWatcher, View.OnClickListener
        , HttpHelper.HttpCallback {
    private static final String TAG = "CommentActivity";
    private RatingBar ratingBar;
    private EditText contentEdit;
    private CheckBox anonymousCheck;
    /**
     * The whole text must match. It allows word characters, digits, the CJK range U+4E00–U+9FFF,
     * full-width and ASCII comma, period and exclamation mark, and space. "好的!" passes and "a@b"
     * fails.
     */
    private Pattern contentPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\ ]+");// 可接受的字符
    private int contentLength;// 文本输入的长度
    /**
     * Set before the widget text is restored, so the watcher calls fired by that setText neither
     * overwrite the saved state nor check the text again.
     */
    private boolean ignoreChange;// 是否更改文本内容
    private CharSequence currentText;// 记录当前的文本内容
    private int lastCursor;// 记录编辑框光标的最后位置
    private String lastText;// 记录编辑框的最后输入的内容
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initViews();
    }

    // 获取病例id
    private String getRecordId() {
        Intent intent = getIntent();
        return intent.getStringExtra("recordId");
    }

    // 初始化视图
    private void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        contentEdit = (EditText) findViewById(R.id.edt_comment);
        anonymousCheck = (CheckBox) findViewById(R.id.checkBox);
        contentEdit.addTextChangedListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    // 评价
    private void submitComment(String recordId, String anonymous, String level, String content) {
        showLoadingDialog(this);
        cancelRequest();
        RegistrationApi2 api = new BaseApi<RegistrationApi2>().resolveApi(BaseApi.ApiType.REGISTRATION);
    }

    // 取消请求
    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!ignoreChange) {
            // Saves the state before the edit so it can be put back if the new text is rejected.
            lastCursor = contentEdit.getSelectionEnd();
            lastText = s.toString();
            currentText = s;
        }
        LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + lastCursor);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!ignoreChange) {
            // Only edits that insert characters are checked; pure deletions pass through.
            if (count >= 1) {
                String text = s.toString();
                Matcher matcher = contentPattern.matcher(text);
                if (!matcher.matches()) {
                    ignoreChange = true;
                    // Rolls back to the text and cursor saved before the rejected edit, e.g.
                    // typing "@" after "ab" gives back "ab" with the cursor at 2.
                    contentEdit.setText(lastText);
                    contentEdit.setSelection(lastCursor);
                    contentEdit.invalidate();
                }
            }
        } else {
            // The callback fired by the restoring setText clears the flag, so the next real edit
            // is checked again.
            ignoreChange = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int selectionStart = contentEdit.getSelectionStart();
        int selectionEnd = contentEdit.getSelectionEnd();
        int max = 200;
        // Over 200 characters, the character just before the cursor is removed. With 201
        // characters and the cursor at 201, delete(200, 201) leaves 200 and the cursor moves to
        // the end.
        if (currentText.length() > max) {
            s.delete(selectionStart - 1, selectionEnd);
            contentEdit.setText(s);
            contentEdit.setSelection(contentEdit.length());
        }
        contentLength = s.length();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_submit) {
            // The rating is truncated, so 0.5 stars counts as 0 and shows the rating prompt.
            int count = (int) this.ratingBar.getRating();
            int anonymous = this.anonymousCheck.isChecked() ? 1 : 0;// 是否匿名
            String recordId = getRecordId();// 病例id
            String content = this.contentEdit.getText().toString();// 评后感
            if (count == 0) {// 未评分-提示
                showToastRes(this, R.string.comment_level_toast, false);
            } else if (TextUtils.isEmpty(content)) {
                showToastRes(this, R.string.comment_content_toast, false);
            } else {// 评价医生
                submitComment(recordId, String.valueOf(anonymous), String.valueOf(count), content);
            }
        } else if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String responseInfo = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseInfo);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseInfo)) {//返回的数据正常
            showToastRes(this, R.string.comment_successfully, false);
            String recordId = getRecordId();
            Intent intent = getIntent();
            intent.putExtra("recordId", recordId);
            // Result code 7008 and the record id go back to the caller, which can mark that record
            // as evaluated.
            setResult(7008, intent);
            // finish is posted because the HTTP callback may run off the UI thread.
            mainHandler.post(new Runnable() {// 返回上一页
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            if (!showOfflineDialogIfNeeded(responseInfo)) {
                JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseInfo);
                String msg = "";
                if (jsonObject != null) {
                    msg = jsonObject.optString("msg");
                }
                showToastStr(this, msg, true);
            }
        }
    }
}
