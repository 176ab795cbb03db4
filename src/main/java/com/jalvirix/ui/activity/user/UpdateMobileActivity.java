/*
 * Edits the selected family member's mobile number and returns it to the caller. The field is
 * prefilled from the cached FamilyMember. Unlike the height and weight screens, the watcher does
 * not filter input; only afterTextChanged is used, to toggle the clear button. Tapping complete
 * runs the blank, format and network checks in order, then finishes with the text in the "result"
 * extra.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

public class UpdateMobileActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    private static final String TAG = "UpdateMobileActivity";
    private Button cancelButton;
    private TextView completeText;
    private EditText phoneInput;
    private ImageButton clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_updatemobile);
        initViews();
    }

    private void initViews() {
        cancelButton= (Button) findViewById(R.id.tv_cancel);
        completeText= (TextView) findViewById(R.id.tv_complete);
        cancelButton.setOnClickListener(this);
        completeText.setOnClickListener(this);

        phoneInput= (EditText) findViewById(R.id.edt_sfzNum);
        // Depends on FriendInfoActivity.currentFamily having been set, since its familyId keys the
        // cache lookup.
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId,null,false);
        phoneInput.setText(member.mobile);
        // The cursor is set from the cached string's length, which matches the text just placed in
        // the field.
        phoneInput.setSelection(member.mobile.length());
        phoneInput.addTextChangedListener(this);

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
                String valueStr=phoneInput.getText().toString();
                // A blank number is rejected with a toast rather than defaulted, and the screen
                // stays open.
                if(CommonUtils.isBlank(valueStr)){
                    ToastUtils.showToastText(this, "输入你的手机号",
                            Toast.LENGTH_SHORT);
                    return;
                }
                //校验手机号格式
                if (!CommonUtils.matchesRegex(valueStr, "^1[3-9]\\d{9}$")) {
                    ToastUtils.showToastRes(this, R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                    return;
                }

                // The network check runs only after the format check passes; offline, nothing is
                // returned.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // The validated text goes back unchanged under the "result" key with RESULT_OK.
                Intent intent =new Intent();
                intent.putExtra("result",valueStr);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                phoneInput.setText("");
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
        // Hides the clear button once the field is blank and shows it again as soon as there is
        // text.
        if(CommonUtils.isBlank(phoneInput.getText())){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
    }

}
