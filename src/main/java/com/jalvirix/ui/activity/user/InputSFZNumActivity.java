/*
 * Screen for entering an ID card number. It pre-fills the field from the launching intent's
 * "extra" string and, when the complete view is tapped, checks the entry with IdCardValidator. A
 * valid number goes back to the caller under "result" with RESULT_OK; cancel finishes without
 * setting a result. The activity is also its own TextWatcher, so the clear button is shown only
 * while the field holds non-blank text.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.IdCardValidator;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

//身份证号码
public class InputSFZNumActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private static final String TAG = "InputSFZNumActivity";
    private TextView cancelView;
    private TextView completeView;
    private EditText sfzNumEdit;
    private ImageButton clearButton;

    public InputSFZNumActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_sfznum);
        this.initViews();
    }

    private void initViews() {
        this.cancelView = (TextView) this.findViewById(R.id.tv_cancel);
        this.completeView = (TextView) this.findViewById(R.id.tv_complete);
        this.cancelView.setOnClickListener(this);
        this.completeView.setOnClickListener(this);
        this.sfzNumEdit = (EditText) this.findViewById(R.id.edt_sfzNum);
        // The caller may pass the current number under "extra"; a missing or blank value leaves
        // the field empty.
        String cid = this.getIntent().getStringExtra("extra");
        LogManager.logDebug(TAG, "cid=" + cid);
        if (!CommonUtils.isBlank(cid)) {
            this.sfzNumEdit.setText(cid);
            // Puts the cursor after the pre-filled text, so an 18-character value gives selection
            // 18.
            this.sfzNumEdit.setSelection(cid.length());
        }

        // The watcher is attached after the pre-fill, so the setText above does not reach
        // afterTextChanged, and the clear button keeps its layout visibility until the first edit.
        this.sfzNumEdit.addTextChangedListener(this);
        this.clearButton = (ImageButton) this.findViewById(R.id.ib_clear);
        this.clearButton.setOnClickListener(this);
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ib_clear:
                this.sfzNumEdit.setText("");
                break;
            case R.id.tv_cancel:
                this.finish();
                break;
            case R.id.tv_complete:
                String id_card = this.sfzNumEdit.getText().toString();
                // Only a blank entry is rejected before validation; the text is neither trimmed
                // nor upper-cased here.
                if (CommonUtils.isBlank(id_card)) {
                    ToastUtils.showToastText(this, "请输入身份证号码", Toast.LENGTH_SHORT);
                } else {
                    IdCardValidator cardValidator = new IdCardValidator();
                    boolean isValid = cardValidator.validate(id_card);
                    if (isValid) {
                        ToastUtils.showToastRes(InputSFZNumActivity.this, R.string.toast_ID_correct, Toast.LENGTH_SHORT);
                        Intent sfzIntent = new Intent();
                        sfzIntent.putExtra("result", id_card);
                        // The caller reads the validated text from the "result" extra; an invalid
                        // entry keeps the screen open with an error toast.
                        this.setResult(RESULT_OK, sfzIntent);
                        this.finish();
                    } else {
                        ToastUtils.showToastRes(InputSFZNumActivity.this, R.string.toast_ID_error, Toast.LENGTH_SHORT);
                    }
                }

                break;
        }

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
        // Blank text hides the clear button with GONE, which frees its space; any other text shows
        // it. This includes the empty text set by ib_clear.
        if (CommonUtils.isBlank(this.sfzNumEdit.getText())) {
            this.clearButton.setVisibility(View.GONE);
        } else {
            this.clearButton.setVisibility(View.VISIBLE);
        }

    }
}
