/*
 * Lets the user enter or edit a social security, health or citizen card number and hands it back
 * to the caller as the "result" extra with RESULT_OK. The card kind comes from the numeric
 * "extra2" extra (2, 3 or 4) or, when that is blank, from the exact "extraflag" text. That choice
 * sets the hint and title at start and picks the toast messages on Complete. Complete rejects
 * blank input and input shorter than five characters, then requires a network connection before
 * returning. The clear button tracks whether the field holds text through afterTextChanged.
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
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

/**
 * 社保卡/健康卡/市民卡填写页面
 */
public class AddInsurancecardActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	
	private static final String TAG = "AddInsurancecardActivity";
	private TextView cancelButton;
	private TextView completeButton;
	private EditText cardNumEdit;             //输入框
	private ImageButton clearButton;
	private String tempText;
	private String tempTextTwo;
	private String tempTextThree;
	private CharSequence hintSequence;
	/**
	 * Raw "extra2" value, parsed with Integer.parseInt at each comparison, so a non-numeric value
	 * throws NumberFormatException both in initData and on Complete.
	 */
	private String cardType;
	/**
	 * Consulted only when cardType is blank, and matched against the exact labels "修改社保卡", "修改健康卡"
	 * and "修改市民卡".
	 */
	private String extraFlag;
	private String cardNumber;
	private TextView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityuser_addinsurancecard);
		// initViews must run first because initData writes into cardNumEdit and titleView, which
		// stay null until they are found.
		initViews();
		initData();
	}
	
	private void initViews() {
		titleView = (TextView) findViewById(R.id.textView2);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		completeButton = (TextView) findViewById(R.id.tv_complete);
		cancelButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		cardNumEdit = (EditText) findViewById(R.id.edt_sfzNum);
		// The watcher is attached before initData sets the prefilled number, so that setText fires
		// afterTextChanged and the clear button starts in the right visibility state.
		cardNumEdit.addTextChangedListener(this);
		clearButton = (ImageButton) findViewById(R.id.ib_clear);
		clearButton.setOnClickListener(this);
	}
	
	private void initData() {
		cardType = getIntent().getStringExtra("extra2");
		cardNumber = getIntent().getStringExtra("cardnum");
		extraFlag = getIntent().getStringExtra("extraflag");
		cardNumEdit.setText(cardNumber);
		if (!CommonUtils.isBlank(cardType)) {
			// Any number other than 2, 3 or 4 keeps the layout's default hint and title.
			if (Integer.parseInt(cardType) == 2) {
				cardNumEdit.setHint("请输入社保卡号");
				titleView.setText("社保卡");
			} else if (Integer.parseInt(cardType) == 3) {
				cardNumEdit.setHint("请输入健康卡号");
				titleView.setText("健康卡");
			} else if (Integer.parseInt(cardType) == 4) {
				cardNumEdit.setHint("请输入市民卡号");
				titleView.setText("市民卡");
			}
		} else {
			// With neither extra set, the layout defaults remain and no check in onClick applies,
			// so only the network test guards Complete.
			if (CommonUtils.isBlank(extraFlag))
				return;
			if (extraFlag.equals("修改社保卡")) {
				cardNumEdit.setHint("请输入社保卡号");
				titleView.setText("社保卡");
			} else if (extraFlag.equals("修改健康卡")) {
				cardNumEdit.setHint("请输入健康卡号");
				titleView.setText("健康卡");
			} else if (extraFlag.equals("修改市民卡")) {
				cardNumEdit.setHint("请输入市民卡号");
				titleView.setText("市民卡");
			}
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.tv_complete:
				
				String s = cardNumEdit.getText().toString();
				// Blank checks come before length checks, so an empty field gets the "please
				// enter" message. For example, type 2 with "1234" passes the blank test and then
				// fails 4 < 5, while "12345" passes.
				if (!CommonUtils.isBlank(cardType)) {
					if (Integer.parseInt(cardType) == 2 && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入社保卡号", Toast.LENGTH_SHORT);
						return;
					} else if (Integer.parseInt(cardType) == 3 && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入健康卡号", Toast.LENGTH_SHORT);
						return;
					} else if (Integer.parseInt(cardType) == 4 && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入市民卡号", Toast.LENGTH_SHORT);
						return;
					} else if (Integer.parseInt(cardType) == 2 && s.length() < 5) {
						ToastUtils.showToastText(this, "社保卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					} else if (Integer.parseInt(cardType) == 3 && s.length() < 5) {
						ToastUtils.showToastText(this, "健康卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					} else if (Integer.parseInt(cardType) == 4 && s.length() < 5) {
						ToastUtils.showToastText(this, "市民卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					}
				} else if (!CommonUtils.isBlank(extraFlag)) {
					if (extraFlag.equals("修改社保卡") && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入社保卡号", Toast.LENGTH_SHORT);
						return;
					} else if (extraFlag.equals("修改健康卡") && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入健康卡号", Toast.LENGTH_SHORT);
						return;
					} else if (extraFlag.equals("修改市民卡") && CommonUtils.isBlank(s)) {
						ToastUtils.showToastText(this, "请输入市民卡号", Toast.LENGTH_SHORT);
						return;
					} else if (extraFlag.equals("修改社保卡") && s.length() < 5) {
						ToastUtils.showToastText(this, "社保卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					} else if (extraFlag.equals("修改健康卡") && s.length() < 5) {
						ToastUtils.showToastText(this, "健康卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					} else if (extraFlag.equals("修改市民卡") && s.length() < 5) {
						ToastUtils.showToastText(this, "市民卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					}
				}
				// The network is tested only after the text is accepted. When offline, nothing is
				// returned and the screen stays open.
				if (!NetworkUtils.isNetworkConnected(this)) {
					ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;
				}
				Intent intent = new Intent();
				getIntent().getStringExtra("extra3");
				// The field text is returned as typed, without trimming.
				intent.putExtra("result", s);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.ib_clear:
				// Clearing the field fires afterTextChanged, which hides the clear button again.
				cardNumEdit.setText("");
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
		// This reads the field itself rather than the s argument; both hold the same content here.
		if(CommonUtils.isBlank(cardNumEdit.getText())){
			clearButton.setVisibility(View.GONE);
		}else{
			clearButton.setVisibility(View.VISIBLE);
		}
	}
}
