/*
 * Lets the user edit the selected family member's height and hands the new value back to the
 * caller. initViews loads the cached FamilyMember for FriendInfoActivity.currentFamily, prefills
 * the field and registers this activity as both click listener and text watcher. While typing,
 * onTextChanged limits input to two decimals and fixes leading zeros and dots, and
 * afterTextChanged shows or hides the clear button. On complete, the text is range-checked and
 * network-checked, then returned as the "result" extra with RESULT_OK.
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

public class UpdateHeightActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    private static final String TAG = "UpdateHeightActivity";
    private Button cancelButton;
    private TextView completeText;
    private EditText heightInput;
    private ImageButton clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_updateheight);
        initViews();
    }

    private void initViews() {
        cancelButton= (Button) findViewById(R.id.tv_cancel);
        completeText= (TextView) findViewById(R.id.tv_complete);
        cancelButton.setOnClickListener(this);
        completeText.setOnClickListener(this);

        heightInput= (EditText) findViewById(R.id.edt_sfzNum);
        // The lookup is keyed on the static FriendInfoActivity.currentFamily, which is
        // dereferenced here, so it must be set before this screen opens.
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId,null,false);
        heightInput.setText(member.height);
        // Cursor goes to the end of the prefilled text; the watcher is added only afterwards, so
        // this initial value is not reformatted.
        heightInput.setSelection(heightInput.getText().length());
        heightInput.addTextChangedListener(this);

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
                String valueStr=heightInput.getText().toString();
                // An empty field is sent as "0.00" instead of being rejected, so the returned
                // result is never blank.
                if(CommonUtils.isBlank(valueStr)){
                    valueStr="0.00";
                }
                Float value=Float.parseFloat(valueStr);
                Float maxvalue=Float.parseFloat("999.99");


                // Anything above 999.99 is refused with a toast and the screen stays open; "1000"
                // fails, "999.99" passes.
                if(value>maxvalue){
                    ToastUtils.showToastText(this,"请输入真实身高",Toast.LENGTH_SHORT);
                    return;
                }

                // Without a connection a toast is shown and nothing is returned.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // The caller receives the text as typed (or "0.00"), not the parsed float.
                Intent intent =new Intent();
                intent.putExtra("result",valueStr);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                heightInput.setText("");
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
            heightInput.setText(s);
            heightInput.setSelection(s.length());
        }
        //只输入点时在前面补0
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            heightInput.setText(s);
            heightInput.setSelection(2);
        }
        //如果第一个数字为0，第二个不为点，就不允许输入
        if (s.toString().startsWith("0")&& s.toString().trim().length()>1) {
            if (!s.toString().substring(1, 2).equals(".")) {
                heightInput.setText(s.subSequence(0, 1));
                heightInput.setSelection(1);
                return;
            }
        }



    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while the field holds non-blank text.
        if(CommonUtils.isBlank(heightInput.getText())){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
    }
}
