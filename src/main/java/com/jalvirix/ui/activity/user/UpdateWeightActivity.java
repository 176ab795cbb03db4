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

/**
 * Lets the user edit the selected family member's weight and returns the new value to the caller.
 * initViews reads the cached FamilyMember for FriendInfoActivity.currentFamily, prefills the field
 * and registers this activity for clicks and text changes. onTextChanged keeps input to two
 * decimals and fixes leading zeros and dots, and afterTextChanged toggles the clear button.
 * Complete checks the upper bound and the network, then finishes with the "result" extra and
 * RESULT_OK.
 */
public class UpdateWeightActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    private static final String TAG = "UpdateWeightActivity";
    private Button cancelButton;
    private TextView completeText;
    private EditText weightInput;
    private ImageButton clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_updateweight);
        initViews();
    }

    private void initViews() {
        cancelButton= (Button) findViewById(R.id.tv_cancel);
        completeText= (TextView) findViewById(R.id.tv_complete);
        cancelButton.setOnClickListener(this);
        completeText.setOnClickListener(this);

        weightInput= (EditText) findViewById(R.id.edt_sfzNum);
        // The cache lookup keys on the static FriendInfoActivity.currentFamily, so it must be set
        // before launch.
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId,null,false);
        weightInput.setText(member.weight);
        // The watcher is attached only after the initial text and cursor are set, so the cached
        // value is not reformatted.
        weightInput.setSelection(weightInput.getText().length());
        weightInput.addTextChangedListener(this);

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
                String valueStr=weightInput.getText().toString();
                // Empty input is treated as "0.00", so complete never returns a blank value.
                if(CommonUtils.isBlank(valueStr)){
                    valueStr="0.00";
                }
                Float value=Float.parseFloat(valueStr);
                Float maxvalue=Float.parseFloat("999.99");


                // Values over 999.99 show a toast and keep the screen open; "1000.5" fails, "80"
                // passes.
                if(value>maxvalue){
                    ToastUtils.showToastText(this,"请输入真实体重",Toast.LENGTH_SHORT);
                    return;
                }

                // Offline, a toast is shown and nothing is returned.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // The string is returned, not the parsed float, so "80" stays "80".
                Intent intent =new Intent();
                intent.putExtra("result",valueStr);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                weightInput.setText("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        //删除第三小数位
        if (s.toString().contains(".") &&s.length()-1-s.toString().indexOf(".")>2) {
            s = s.toString().subSequence(0, s.toString().indexOf(".")+3);
            weightInput.setText(s);
            weightInput.setSelection(s.length());
        }
        //只输入点时在前面补0
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            weightInput.setText(s);
            weightInput.setSelection(2);
        }
        //如果第一个数字为0，第二个不为点，就不允许输入
        if (s.toString().startsWith("0")&& s.toString().trim().length()>1) {
            if (!s.toString().substring(1, 2).equals(".")) {
                weightInput.setText(s.subSequence(0, 1));
                weightInput.setSelection(1);
                return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Blank text hides the clear button; any other text shows it.
        if(CommonUtils.isBlank(weightInput.getText())){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
    }
}
