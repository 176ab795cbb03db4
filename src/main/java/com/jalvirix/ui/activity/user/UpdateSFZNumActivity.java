/*
 * Edits the selected family member's cid value and returns it to the caller. The field is
 * prefilled from the cached FamilyMember, and the watcher only toggles the clear button. Tapping
 * complete checks for blank input, an exact length of 18 and a network connection, in that order,
 * then finishes with the text in the "result" extra.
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

public class UpdateSFZNumActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    private static final String TAG = "UpdateSFZNumActivity";
    private TextView cancelText;
    private TextView completeText;
    private EditText idInput;
    private ImageButton clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sfznum);
        initViews();
    }

    private void initViews() {
        cancelText= (TextView) findViewById(R.id.tv_cancel);
        completeText= (TextView) findViewById(R.id.tv_complete);
        cancelText.setOnClickListener(this);
        completeText.setOnClickListener(this);

        idInput= (EditText) findViewById(R.id.edt_sfzNum);
        // The lookup keys on FriendInfoActivity.currentFamily.familyId, so that static must be set
        // before this activity starts.
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId,null,false);
        idInput.setText(member.cid);
        // The cursor is placed after the last character of the prefilled value.
        idInput.setSelection(member.cid.length());
        idInput.addTextChangedListener(this);

        clearButton= (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                String valueStr=idInput.getText().toString();
                // Blank input is rejected with a toast and the screen stays open.
                if(CommonUtils.isBlank(valueStr)){
                    ToastUtils.showToastText(this, "输入身份证号码",
                            Toast.LENGTH_SHORT);
                    return;
                }else if(!(valueStr.length()==18)){
                    ToastUtils.showToastText(this, "身份证号错误，请重新输入",
                            Toast.LENGTH_SHORT);
                    return;
                }

                // With no connection a toast is shown and no result is set.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // The text is returned as entered under the "result" key with RESULT_OK.
                Intent intent =new Intent();
                intent.putExtra("result",valueStr);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                idInput.setText("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the clear button only while the field holds non-blank text.
        if(CommonUtils.isBlank(idInput.getText())){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
    }
}
