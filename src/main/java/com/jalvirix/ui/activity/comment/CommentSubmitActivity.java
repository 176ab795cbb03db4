/*
 * A form for rating a visit, writing a comment and choosing to post anonymously, tied to the
 * "recordId" extra. The activity watches its own EditText. beforeTextChanged snapshots the text
 * and cursor, onTextChanged restores that snapshot when an insertion leaves a character outside
 * allowedPattern, and afterTextChanged trims input past 200 characters. onClick requires a nonzero
 * rating and nonempty text before calling submitComment. A successful response puts the record id
 * back on the intent, sets result code 7008 and closes the screen.
 */
package com.jalvirix.ui.activity.comment;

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
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 发表评论的页面
 */
public class CommentSubmitActivity extends BaseActivity implements TextWatcher, View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "CommentActivity";

    private EditText commentEdit;
    private CheckBox anonymousBox;
    private RatingBar ratingBar;

    /**
     * Set just before the watcher calls setText itself, so the nested callbacks skip the snapshot
     * and the pattern check; the nested onTextChanged clears it again.
     */
    private boolean ignoreChange;
    /**
     * lastText and lastCursor hold the text and cursor end from before the latest user edit, and a
     * rejected insertion is rolled back to them.
     */
    private String lastText;

    /**
     * The CharSequence passed to beforeTextChanged; afterTextChanged compares its length with the
     * 200-character limit.
     */
    private CharSequence currentText;
    private int lastCursor;
    private int contentLength;
    private Call call;
    /**
     * Matches only when the whole text consists of word characters (ASCII letters, digits and
     * underscore, since no Unicode flag is set), CJK ideographs U+4E00 to U+9FFF, full-width or
     * ASCII comma, period and exclamation mark, and spaces. For example, "好医生!" matches, but
     * typing "@" after it fails and reverts the text.
     */
    private Pattern allowedPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\x20]+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initViews();
    }


    private String getRecordId() {
        return getIntent().getStringExtra("recordId");
    }

    private void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        commentEdit = (EditText) findViewById(R.id.edt_comment);
        anonymousBox = (CheckBox) findViewById(R.id.checkBox);
        commentEdit.addTextChangedListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    private void submitComment(String registerId, String broken, String score, String content) {
        showLoadingDialog(this);
        cancelCall();
        RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
    }

    private void cancelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelCall();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        if (!ignoreChange) {
            lastCursor = commentEdit.getSelectionEnd();
            lastText = s.toString();
            currentText = s;
        }
        LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before : " + " count : " + before + " cur pos : " + lastCursor);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        // 输入了不允许的字符时，恢复为修改前的文本和光标位置
        if (!ignoreChange) {
            // Only insertions are checked, so deleting characters, including down to an empty box
            // that "+" would reject, is never reverted.
            if (count >= 1) {
                if (!allowedPattern.matcher(s.toString()).matches()) {
                    ignoreChange = true;
                    // This setText fires the watcher again with ignoreChange set, so that pass
                    // neither overwrites the snapshot nor recurses.
                    commentEdit.setText(lastText);
                    commentEdit.setSelection(lastCursor);
                    commentEdit.invalidate();
                }
            }
        } else {
            ignoreChange = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int start = commentEdit.getSelectionStart();
        int end = commentEdit.getSelectionEnd();
        // Over the limit, the character before the selection start through the selection end is
        // deleted. For example, typing a 201st character at the end gives start = end = 201, which
        // removes index 200, and the cursor is then moved to the end.
        if (currentText.length() > 200) {
            s.delete(start - 1, end);
            commentEdit.setText(s);
            commentEdit.setSelection(commentEdit.length());
        }
        contentLength = s.length();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_submit) {
            // The float rating is truncated, so 3.5 stars becomes 3, and 0 stops submission with a
            // toast.
            int level = (int) ratingBar.getRating();
            // The anonymous checkbox is sent as the string "1" or "0" in the broken argument.
            int broken = anonymousBox.isChecked() ? 1 : 0;
            String recordId = getRecordId();
            String comment = commentEdit.getText().toString();
            if (level == 0) {
                showToastRes(this, R.string.comment_level_toast, false);
            } else if (TextUtils.isEmpty(comment)) {
                showToastRes(this, R.string.comment_content_toast, false);
            } else {
                submitComment(recordId, String.valueOf(broken), String.valueOf(level), comment);
            }

        } else if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String rs = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + rs);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(rs)) {
            showToastRes(this, R.string.comment_successfully, false);
            String registerId = getRecordId();
            Intent intent = getIntent();
            // The record id is put back on the launching intent so the caller can tell which
            // record received the comment.
            intent.putExtra("recordId", registerId);
            setResult(7008, intent);
            // finish is posted to mainHandler so it runs after this callback returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (!showOfflineDialogIfNeeded(rs)) {
            JSONObject obj = JsonParseUtil.parseJsonObject(rs);
            String msg = obj != null ? obj.optString("msg") : "";
            showToastStr(this, msg, true);
        }
    }
}
