/*
 * Confirms the logged-in user's password before gesture setup by hashing the typed text with MD5
 * and comparing it with the password stored on the active UserAccount. A match opens
 * GestureSetUpActivity for a result. That outcome is passed back to this screen's caller as
 * RESULT_OK or RESULT_CANCELED, and this screen then finishes. The back button and the back key
 * both report RESULT_CANCELED.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

public class VerdityPassword extends Activity implements View.OnClickListener{
	private static final String TAG = "VerdityPassword";
	private EditText passwordInput;	
	private Button backButton;
	private Button nextButton;
	private String inputPassword;
	private static final int REQUEST_CODE_UNUSED = 1002;
	private UserAccount userInfo;
	/**
	 * Request code for the gesture screen; onActivityResult reacts only to this code.
	 */
	protected static final int REQUEST_GESTURE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_password);
		initViews();
			
	}
	public void initViews(){
		nextButton=(Button)findViewById(R.id.common_next);
		passwordInput=(EditText)findViewById(R.id.verify_password);
		backButton=(Button)findViewById(R.id.backBtn);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.backBtn:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		
		case R.id.common_next:
			// Blank input is rejected with a toast before hashing, so an empty entry is never
			// compared.
			if (CommonUtils.isBlank(passwordInput.getText().toString())) {
				ToastUtils.showToastText(VerdityPassword.this, "登录密码为空", 0);
			} else {
				// The comparison below is a plain string equals, so the stored password must be in
				// the same MD5 form.
				inputPassword = Md5Util.md5(passwordInput.getText().toString());
				UserAccount user = StatefulEntityDao.findOneActive(VerdityPassword.this);
				String str = user.password;
				// The log line masks both values and shows only whether the stored one is empty.
				Log.v("0000", "pwd : "+(str.toString().isEmpty() ? "" : "***")+" login pwd : ***");
				 if (str.equals(inputPassword)) {
					 Intent intent=new Intent(this,GestureSetUpActivity.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					 startActivityForResult(intent, REQUEST_GESTURE);
						
				} else {
					Log.v("---->>>>222", "====");
					Toast toast = Toast.makeText(VerdityPassword.this, "登录密码错误,请重新输入。", Toast.LENGTH_LONG);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast((Toast) toast);
					}
					// A wrong password clears the field so the user retypes it from scratch.
					passwordInput.setText("");
				}
			}
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GESTURE) {
			// Any result other than RESULT_CANCELED, custom codes included, is reported as
			// RESULT_OK. This screen finishes in both cases.
			if (resultCode == RESULT_CANCELED) {
				setResult(Activity.RESULT_CANCELED);
			}else {
				setResult(Activity.RESULT_OK);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The cancelled result is set only while not finishing, so a result already set in
		// onActivityResult before finish is kept.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
			setResult(Activity.RESULT_CANCELED);
		}
		return super.onKeyUp(keyCode, event);
	}
}
