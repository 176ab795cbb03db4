/*
 * Edits the selected family member's real name and returns it to the caller. Apart from checks on
 * complete, the TextWatcher rejects any insertion that would leave a disallowed character. It does
 * this by restoring the text and cursor saved in beforeTextChanged. The skipChange flag ties the
 * three watcher callbacks together, so the restoring setText is not treated as new user input.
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
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.regex.Pattern;

public class UpdateRealNameActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    private static final String TAG = "UpdateRealNameActivity";
    private Button cancelButton;
    private TextView completeText;
    private EditText nameInput;
    private ImageButton clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_realname);
        initViews();
    }

    private void initViews() {
        cancelButton= (Button) findViewById(R.id.tv_cancel);
        completeText= (TextView) findViewById(R.id.tv_complete);
        cancelButton.setOnClickListener(this);
        completeText.setOnClickListener(this);

        nameInput= (EditText) findViewById(R.id.edit_name);

        // The cache lookup uses the static FriendInfoActivity.currentFamily, which must already be
        // set when this screen opens.
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid="+ FriendInfoActivity.currentFamily.familyId,null,false);
        nameInput.setText(member.name);
        nameInput.setSelection(nameInput.getText().length());
        nameInput.addTextChangedListener(this);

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
                String valueStr =nameInput.getText().toString();
                // Completion requires non-blank text, 2 to 20 UTF-16 characters, and only pattern
                // characters. A single character fails the length check, and "Ann-Lee" fails the
                // pattern because of the hyphen.
                if(CommonUtils.isBlank(valueStr)) {
                    ToastUtils.showToastText(this, "请输入真实姓名", Toast.LENGTH_SHORT);
                    return;
                }else if (valueStr.length()<2  || valueStr.length()>20){
                    ToastUtils.showToastText(this,"姓名填写错误，请重新输入",Toast.LENGTH_SHORT);
                    return;
                }else if(!CommonUtils.matchesRegex(valueStr,"^[\\u4e00-\\u9fa5a-zA-Z0-9\\\u00b7]+$")){
                    ToastUtils.showToastText(this,"姓名填写错误，请重新输入",Toast.LENGTH_SHORT);
                    return;
                }
                //网络校验
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent =new Intent();
                intent.putExtra("result",valueStr);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ib_clear:
                nameInput.setText("");
                break;
        }
    }


    /**
     * True only between the restoring setText and the onTextChanged it triggers. It is set in
     * onTextChanged and cleared on the next onTextChanged.
     */
    private boolean skipChange = false;
    /**
     * Cursor and text captured just before each user edit, used to undo a rejected insertion.
     */
    private int lastCursor;
    private String lastText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // During the restore pass the snapshot is not overwritten, so it still holds the last
        // accepted text.
        if(!skipChange){
            lastCursor = nameInput.getSelectionEnd();
            lastText=s.toString();
        }
        LogManager.logDebug(TAG,"beforeTextChanged :  s : "+ s+" start : " + start + " before :  count : " + count + " cur pos : " + lastCursor);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG,"onTextChanged :  s : "+ s+" start : " + start + " before : " + before + " count : " + count );
            //输入了不允许的字符时恢复原内容
            if(!skipChange){
                // Only insertions (count >= 1) are checked. Deletions always pass, so emptying the
                // field is allowed even though the pattern needs at least one character.
                if(count>=1){
                    if(!namePattern.matcher(s.toString()).matches()){
                        // The flag is set before setText because setText calls this watcher again
                        // at once. That nested onTextChanged sees the flag, clears it and skips
                        // the check.
                        skipChange = true;
                        nameInput.setText(lastText);
                        // Puts the cursor back where it was. Typing "!" after "Li" restores "Li"
                        // with the cursor at 2.
                        nameInput.setSelection(lastCursor);
                        nameInput.invalidate();
                    }
                }
            }else{
                skipChange = false;
            }
    }

    private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\\u00b7]+$");

    @Override
    public void afterTextChanged(Editable s) {

        if(CommonUtils.isBlank(nameInput.getText())){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
        LogManager.logDebug(TAG,"afterTextChanged :  s length : "+ s.length()+"  to string ");
    }
}
