/*
 * A form for reviewing a hospital stay, with service and treatment ratings, a symptom field, and a
 * comment limited to 200 characters with a live counter. initViews takes the record from the
 * "bundle" extra: a parcelable CommentItem when the boolean "tag" extra is true, otherwise a
 * serializable MyRegisterHospitalEntity. It takes the record id from that object and binds a
 * header through RegisterViewHolder. The comment box uses the same snapshot-and-restore
 * TextWatcher as the doctor comment form. Submitting sends both ratings, the comment and the
 * symptom through RegistrationApi2.submitEvaluation, and success returns the caller's "position"
 * extra with RESULT_OK.
 */
package com.jalvirix.ui.activity.comment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.RegisterViewHolder;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 住院评价页面
 */
public class HospitalCommentActivity extends BaseActivity implements TextWatcher, View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "CommentActivity2";

    private EditText commentEdit, symptomEdit;
    private Button commitButton;

    private RatingBar treatmentRating, serviceRating;

    private TextView countText;

    private boolean ignoreChange;
    private String lastText;

    private CharSequence currentText;
    private int lastCursor;
    private int contentLength;
    private Call call;
    private Pattern allowedPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\x20]+");
    private MyRegisterHospitalEntity registerHospital;
    private CommentItem commentItem;
    /**
     * Taken from regHistoryId or reghistoryid depending on the branch in initViews, and used as
     * the register id on submit.
     */
    private String recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_2);
        initViews();
    }

    private int getPosition() {
        // Defaults to -1 when absent and is only echoed back in the result intent.
        return getIntent().getIntExtra("position", -1);
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, this.getResources().getString(R.string.hospitalize_comment));
        // Both branches need the "bundle" extra and its entry to be present; a missing one throws
        // when the id field is read.
        if (getIntent().getBooleanExtra("tag", false)) {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            commentItem = (CommentItem) bundle.getParcelable("item");
            recordId = commentItem.regHistoryId;
            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindComment(commentItem);
        } else {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            registerHospital = (MyRegisterHospitalEntity) bundle.getSerializable("entity");
            recordId = registerHospital.reghistoryid;
            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindRegister(registerHospital);
        }
        symptomEdit = (EditText) findViewById(R.id.edt_simptom);
        commentEdit = (EditText) findViewById(R.id.edt_comment);
        commitButton = (Button) findViewById(R.id.btn_commit);
        countText = (TextView) findViewById(R.id.tv_text_count);
        serviceRating = (RatingBar) findViewById(R.id.ratingBar_1);
        treatmentRating = (RatingBar) findViewById(R.id.ratingBar_2);
        commitButton.setOnClickListener(this);
        commentEdit.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        if (!ignoreChange) {
            // Snapshot of the text and cursor before the user's edit, used by onTextChanged to
            // roll back a rejected insertion.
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
            // Only insertions are checked against allowedPattern, so deletions are never reverted.
            if (count >= 1) {
                if (!allowedPattern.matcher(s.toString()).matches()) {
                    ignoreChange = true;
                    // setText re-enters the watcher with ignoreChange set, so the nested pass
                    // keeps the snapshot and clears the flag instead of checking again.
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
        // As in the doctor form, the character before the selection start through the selection
        // end is removed. For example, a 201st character typed at the end removes index 200.
        if (currentText.length() > 200) {
            s.delete(start - 1, end);
            commentEdit.setText(s);
            commentEdit.setSelection(commentEdit.length());
        }
        contentLength = s.length();
        // Shown as the length over 200, for example "37/200".
        countText.setText(contentLength + "/" + 200);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_commit) {
            // Ratings are truncated to whole stars, and no zero or empty check runs here, so 0
            // ratings and empty strings reach the request.
            int serviceLevel = (int) serviceRating.getRating();
            int treatmentLevel = (int) treatmentRating.getRating();
            String comment = commentEdit.getText().toString();
            String symptom = symptomEdit.getText().toString();
            // The broken argument is fixed at "1", unlike the doctor form, which takes it from a
            // checkbox.
            submitComment(recordId, "1", String.valueOf(serviceLevel),String.valueOf(treatmentLevel), comment, symptom);
        }
    }

    private void submitComment(String registerId, String broken, String serviceScore, String treatMentScore, String content, String symptom) {
        showLoadingDialog(this);
        // Cancelling first means a second tap keeps only the newest request in flight.
        cancelCall();
        RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
        // Kept in the field so a later submit can cancel it.
        call = api.submitEvaluation(this, registerId, broken, serviceScore, treatMentScore, content, symptom, this);
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        dismissLoadingDialog();
        showToastStr(this, "获取数据出错！请重试!", true);
        LogManager.logDebug(TAG, "error : " + ex.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        if (this == null) return;
        String rs = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + rs);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(rs)) {
            showToastRes(this, R.string.comment_successfully, false);
            Intent intent = getIntent();
            // Echoes the list position the caller passed in, so the caller can drop that row from
            // its list.
            intent.putExtra("position", getPosition());
            setResult(RESULT_OK, intent);
            // finish is deferred to mainHandler so it runs after the network callback returns.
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

    private void cancelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }
}
