/*
 * Edits a real name and returns it in the "result" extra with RESULT_OK. As a TextWatcher it saves
 * the text and cursor before each change. When an insertion makes the whole text fail namePattern,
 * it puts the saved text back. ignoreChange marks that restore so the watcher skips the callbacks
 * the restore itself causes. Complete accepts only non-blank names of 2 to 20 characters.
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
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.regex.Pattern;

/**
 * 输入真实姓名页面
 */
public class InputNameActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = "InputNameActivity";
    private TextView cancelView;
    private TextView completeView;
    private EditText nameEdit;

    /**
     * Allows only CJK ideographs from 4E00 to 9FA5, ASCII letters, digits and the middle dot, with
     * at least one character, and is checked against the whole text.
     */
    private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");
    /**
     * Set just before the code's own setText, so the next onTextChanged resets it instead of
     * validating the restored text.
     */
    private boolean ignoreChange;
    private ImageButton clearButton;
    private String previousText;
    private int cursorPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_realname);
        initViews();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        completeView = (TextView) findViewById(R.id.tv_complete);
        cancelView.setOnClickListener(this);
        completeView.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.edit_name);

        String name = getIntent().getStringExtra("extra");
        LogManager.logDebug(TAG, "name=" + name);
        // The preset name is set before the listener is attached, so it is not validated and
        // previousText stays null until the first edit.
        if (!CommonUtils.isBlank(name)) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }

        nameEdit.addTextChangedListener(this);

        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                // click cancel
                finish();
                break;
            case R.id.tv_complete:
                // 完成
                String name = nameEdit.getText().toString();
                if (CommonUtils.isBlank(name)) {
                    ToastUtils.showToastText(InputNameActivity.this, "请输入真实姓名", Toast.LENGTH_SHORT);
                } else if (name.length() < 2 || name.length() > 20) {
                    ToastUtils.showToastText(InputNameActivity.this, "真实姓名错误，请重新输入", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.ib_clear:
                // Clearing counts as a deletion, so onTextChanged does not validate it and
                // afterTextChanged hides the clear button.
                nameEdit.setText("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!ignoreChange) {
            // Saved on each user edit but skipped during a restore, so the saved copy stays the
            // last valid text.
            cursorPos = nameEdit.getSelectionEnd();
            previousText = s.toString();
        }
        LogManager.logDebug(TAG,
                "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + cursorPos);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        LogManager.logDebug(TAG,
                "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);

        if (!ignoreChange) {

            // Deletions (count 0) are not checked, so removing characters is kept even when the
            // field ends up empty.
            if (count < 1) {
                // 字符删除
            } else {
                // Example: with 张三 and the cursor at 2, typing ! gives 张三!, which fails the
                // pattern, so 张三 is restored with the cursor back at 2. Pasted text is checked the
                // same way, as a whole.
                if (!namePattern.matcher(s.toString()).matches()) {
                    ignoreChange = true;
                    nameEdit.setText(previousText);
                    nameEdit.setSelection(cursorPos);
                    nameEdit.invalidate();
                }
            }

        } else {
            // Reached in the callback caused by the restore above, and turns validation back on
            // for the next user edit.
            ignoreChange = false;
        }


    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is shown only while the field holds non-blank text.
        if (CommonUtils.isBlank(nameEdit.getText())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
        LogManager.logDebug(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");
    }


}
