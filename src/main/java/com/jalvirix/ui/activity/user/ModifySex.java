/*
 * Edits the gender text of the family member currently selected in FriendInfoActivity. It hands
 * the text back to the caller as an activity result instead of saving it here. initViews loads
 * that member's cached record by family id and prefills the field. The TextWatcher shows the clear
 * button only while the field has content, and Complete returns the text under "result" and the id
 * under "riid" with RESULT_OK.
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
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

/**
 * 修改性别界面
 */
public class ModifySex extends BaseActivity implements View.OnClickListener, TextWatcher{

    private EditText sexEdit;
    private TextView cancelView;
    private TextView completeView;
    private ImageButton clearButton;

    private FamilyMember familyInfo;

    private static final String TAG = "ModifySex";
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_modify_sex);
        initViews();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        completeView = (TextView) findViewById(R.id.tv_complete);
        cancelView.setOnClickListener(this);
        completeView.setOnClickListener(this);

        sexEdit = (EditText) findViewById(R.id.edt_modifysex);
        // Requires FriendInfoActivity.currentFamily to be set before this screen opens; the lookup
        // selects the cached row by familyid, and its gender seeds the field.
        familyInfo = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId, null, false);

        sexEdit.setText(familyInfo.gender);
        // The watcher is attached after prefilling, so the initial text doesn't call
        // afterTextChanged, and the clear button starts with the visibility the layout gives it.
        sexEdit.addTextChangedListener(this);

        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View arg0) {
        VdsAgent.onClick(this, arg0);
        switch (arg0.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                // A blank entry only shows a toast. Being offline also blocks returning, and the
                // screen stays open in both cases.
                String sex = sexEdit.getText().toString();
                if (CommonUtils.isBlank(sex)) {
                    ToastUtils.showToastText(this,"输入性别",Toast.LENGTH_SHORT);
                } else if (! NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", sex);
                    // The id is turned into a String by concatenating it with an empty string.
                    intent.putExtra("riid", ""+ familyInfo.familyId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.ib_clear:
                sexEdit.setText("");
                break;
            default:
                break;
        }
    }

    private void placeholderHandler(int what, String obj) {    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // Hides the clear button when the text is empty or blank and shows it otherwise.
        if (CommonUtils.isBlank(sexEdit.getText())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

}
