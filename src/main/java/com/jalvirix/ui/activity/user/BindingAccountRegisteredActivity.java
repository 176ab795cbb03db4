/*
 * Last step of account binding: the user enters a password, plus an optional recommend code that
 * is typed or scanned, and submits it to register the third-party account against the phone number
 * from BindingAccountActivity. The "flag" extra picks the text shown and hides either the
 * recommend-code row or the forgot-password link. The password is sent as an MD5 hash. On a "0"
 * status the returned user is stored with that hash, MainActivity opens, and the screen finishes
 * with RESULT_OK, which also closes the previous binding screen. Scan results from CaptureActivity
 * fill the recommend code through onActivityResult.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ThirdPartyLogin;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户绑定账号：设置或输入登录密码完成绑定
 * 
 */
public class BindingAccountRegisteredActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "BindingAccountRegisteredActivity";
	private static final int REQUEST_CODE = 100;

	private UserApi userService = new BaseApi<UserApi>()
			.resolveApi(BaseApi.ApiType.USER);

	private EditText passwordEditText;
	private Button confirmButton;
	/**
	 * Holds the latest registration request so it can be canceled before a new one is sent.
	 */
	private Call registerCall;
	private EditText recommendCodeEditText;

	/**
	 * Starts empty; set from the input or from a scan result, and sent as it stands.
	 */
	private String recommendCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bindingaccountregistered);
		findViewById(R.id.backTV).setOnClickListener(this);
		initViews();
	}

	private void initViews() {
		passwordEditText = (EditText) findViewById(R.id.txt_setPassword);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.tv_registeredOrUnregistered);
		Intent intent = getIntent();
		String header = intent.getStringExtra("flag");

		TextView forgetPassTV = (TextView) findViewById(R.id.tv_forgetPass);
		forgetPassTV.setOnClickListener(this);
		findViewById(R.id.iv_twocode).setOnClickListener(this);

		recommendCodeEditText = (EditText)findViewById(R.id.txt_RecommendCode);
		LinearLayout recommendCodeLayout = (LinearLayout)findViewById(R.id.ll_RecommendCode);
		// "true" means the phone is already registered: the login text is shown and the
		// recommend-code row is hidden. Any other value hides the forgot-password link instead.
		if (header.equals("true")) {
			textView.setText("手机号已注册,请直接登录");
			recommendCodeLayout.setVisibility(View.GONE);
		} else {
			textView.setText("手机号未注册,请设置登录密码绑定");
			forgetPassTV.setVisibility(View.GONE);
		}
	}

    /**
     * Cancels the previous registration call if there is one and it is not already canceled. The
     * field keeps pointing at it until it is reassigned.
     */
    private void cancelRegisterCall() {
        if (registerCall == null)
            return;

        if (!registerCall.isCanceled())
            registerCall.cancel();
    }
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);

		switch (v.getId()) {
		case R.id.btn_confirm:
			String newPassword = passwordEditText.getText().toString();

			if (CommonUtils.isBlank(newPassword)) {
				ToastUtils.showToastText(this, "请输入密码", Toast.LENGTH_SHORT);
				return;
			}

			// Allows 6 to 16 letters, digits, spaces, underscores or hyphens: abc123 passes, while
			// abc12 and abc12! fail.
			if (!CommonUtils.matchesRegex(newPassword, "^[A-Za-z0-9 _-]{6,16}$")) {
				ToastUtils.showToastText(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
				return;
			}

			if (!NetworkUtils.isNetworkConnected(this)) {
				ToastUtils.showToastRes(this,
						R.string.toast_check_network, Toast.LENGTH_SHORT);
				return;
			}

			// Only the MD5 hash is sent, and the same hash is later saved on the user record.
			final String passwordMd5 = Md5Util.md5(newPassword);
			cancelRegisterCall();
			String recommendCodeTemp = recommendCodeEditText.getText().toString();
			// A blank input leaves recommendCode unchanged, so a code filled earlier by a scan is
			// still sent if the user cleared the field.
			if(!CommonUtils.isBlank(recommendCodeTemp))
				recommendCode = recommendCodeTemp;
			// Reads the static phone number left by BindingAccountActivity's confirm step, which
			// holds the raw input at that point.
			registerCall = userService.registerThirdParty(ThirdPartyLogin.openId.toString(),
					BindingAccountActivity.phoneNumber,
					passwordMd5, recommendCode,
					new HttpHelper.HttpCallback() {
						@Override
						public void onFailure(Call request, IOException exception) {
							LogManager.logDebug(TAG, "请求失败＝ request : "+ request.toString());
						}

						@Override
						public void onResponse(Call request, Response response) throws IOException {
							String res = response.body().string();
							LogManager.logDebug(TAG, "返回实体为＝"+res);
							try {
								JSONObject object = new JSONObject(res);
								// A status of "0" means the account was registered and data holds
								// the user JSON. Other statuses show the server msg, and a
								// JSONException is only printed.
								String payload = object.getString("data");
								if(object.getString("status").equals("0")) {
									LogManager.logTrace(TAG, "-----找回请求第3步成功");
									UserAccount userAccount = JsonParseUtil
											.parseUser(new JSONObject(payload));
									// The hash is put on the parsed user before it is saved.
									userAccount.password = passwordMd5;
									String registrationId = userAccount.deviceNum;
									StatefulEntityDao.save(BindingAccountRegisteredActivity.this, userAccount);
									// Screen changes are posted through mainHandler. RESULT_OK
									// tells BindingAccountActivity to finish as well.
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent(BindingAccountRegisteredActivity.this, MainActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(intent);
											setResult(RESULT_OK);
											finish();
										}
									});

								} else {
									String msg = object.getString("msg");
									showToastLong(BindingAccountRegisteredActivity.this, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
                    });

			break;
		case R.id.backTV:
			finish();
			break;
		case R.id.iv_twocode:
			// Opens the scanner for a recommend code; its result comes back in onActivityResult
			// under REQUEST_CODE.
			startActivityClearTop(CaptureActivity.class,REQUEST_CODE);
			break;
		case R.id.tv_forgetPass:
			// Leaves the binding flow for password recovery and closes this screen.
			Intent intent = new Intent(this,BackPassStep1Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the password-reset toast, brings LoginActivity forward, and finishes with RESULT_OK so
	 * the binding screen below closes as well.
	 */
	@Override
	protected void restartToLogin() {
		CommonUtils.postToast(this, mainHandler, "重新设置密码成功,请重新登录");
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * setFlags replaces any earlier flags with SINGLE_TOP alone, and the started screen receives a
	 * "register" extra of "1".
	 */
	protected void startActivityClearTop(Class<?> clazz,int requestCode) {
		final Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("register","1");
		this.startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scanner request is handled. A non-blank "result" extra fills both the field and
		// the input, while a blank one resets recommendCode to empty and leaves the input as it
		// was.
		if (REQUEST_CODE == requestCode) {
			if (null != data) {
				this.recommendCode = data.getStringExtra("result");
				if(!CommonUtils.isBlank(this.recommendCode))
					this.recommendCodeEditText.setText(recommendCode);
				else
					this.recommendCode="";
			}
		}
	}
}
