/*
 * Shows the card-binding layout and sends taps on two view ids to other screens. One tap opens the
 * patient chooser with a fixed label and extra value. The other opens card management, expecting a
 * result under request code 900. The result callback only hands off to the base class, so nothing
 * here reads what card management returns.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class BindAttendanceActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "BindAttendanceActivity";
	
	private LinearLayout tipLayout;
	private LinearLayout cardLayout;
	private LinearLayout chooseLayout;
	private EditText inputField;
	private TextView statusView;
	private LinearLayout bottomLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindattendance);
		CommonUtils.bindBackButton(this);
	}
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()){
		case R.id.choosejiuzhen:
			Intent choose = new Intent(BindAttendanceActivity.this, ChoosePatientActivity.class);
			// SINGLE_TOP reuses the patient chooser when it is already at the top of the task
			// instead of stacking a second copy.
			choose.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			choose.putExtra("label", "绑卡");
			// The chooser receives the label text and the integer 3 under "extra"; what they
			// select is decided by ChoosePatientActivity.
			choose.putExtra("extra", 3);
			startActivity(choose);
			break;
		case R.id.attendancecard:
			Intent m = new Intent(this,CardManagerActivity.class);
			// Request code 900 comes back through onActivityResult below, which passes it straight
			// to the base class.
			startActivityForResult(m, 900);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
