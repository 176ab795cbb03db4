/*
 * Registration screen that collects a phone number, an SMS verification code, a password and an
 * optional recommend code, and then creates an account. The get-code button validates the number,
 * saves it to the register_phone preferences and asks userApi for an SMS code; a status of "0"
 * starts a countdown on that button. The register button validates every field, sends the password
 * as an MD5 hash and, on status "0", stores the returned account and opens MainActivity. The QR
 * image asks for camera permission, runs the scanner and copies its result into the recommend-code
 * field.
 */
package com.jalvirix.ui.activity.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.crypto.Md5Util;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener
{

	private EditText       phoneEdit;
	private EditText       verifyCodeEdit;
	private EditText       passwordEdit;
	private EditText       recommendCodeEdit;
	private ImageView      qrCodeImage;
	private TextView       getCodeButton;
	/**
	 * Static, so it outlives this instance; both button handlers overwrite it from phoneEdit
	 * before they use it.
	 */
	public static String mobile; // 手机号码
	/**
	 * Kept in a field because the register callback hashes it again when it builds the stored
	 * account.
	 */
	private String         password;
	public static final    String TAG = "RegisterActivity";
	/**
	 * Set on the main thread only after an SMS request returns status "0"; until then it is null,
	 * which stopCountDown checks.
	 */
	private                VerifyCodeTimer countDownHelper;
	List<Department> departments = new ArrayList<Department>();

	/**
	 * Passed to the scanner launch and matched again in onActivityResult to tell a scan result
	 * from other results.
	 */
	protected static final int requestCodeScan = 100;
	/**
	 * Used only as a key in pendingRequests, so a new SMS request can find and cancel the previous
	 * one.
	 */
	private String phoneCodeTag = ApiUrls.getRegisterCodeUrl;
	private String registerTag  = ApiUrls.registerUrl;

	/**
	 * Resolved once per instance from BaseApi with the USER type and cast to UserApi; both the SMS
	 * and register requests go through it.
	 */
	private UserApi userApi = (UserApi) new BaseApi<>()
			.resolveApi( BaseApi.ApiType.USER );

	/**
	 * Holds in-flight calls by tag; because cancelPendingRequest removes the old entry before a
	 * new call is put, each tag holds at most one call.
	 */
	private Map<String,Call> pendingRequests = new HashMap<>();
	// 推荐码
	private String recommendCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		// The layout must be set before initViews, since every findViewById there depends on it.
		setContentView( R.layout.acvitity_user_register_main );

		// 返回
		findViewById( R.id.backTV ).setOnClickListener( this );
		initViews();
	}

	private void initViews()
	{
		// 进入注册协议界面
		TextView agreementLabel      = (TextView) findViewById(
				R.id.tv_agreementLabel );
		TextView agreementLabelGreen = (TextView) findViewById(
				R.id.tv_agreementLabel_green );
		agreementLabel.setOnClickListener( this );
		agreementLabelGreen.setOnClickListener( this );
		// 推荐码
		recommendCodeEdit = (EditText) findViewById( R.id.txt_RecommendCode );
		// 二维码
		qrCodeImage = (ImageView) findViewById( R.id.iv_twocode );
		qrCodeImage.setOnClickListener( this );
		// 手机号码
		phoneEdit = (EditText) findViewById( R.id.txt_phonenum );
		// 从本地缓存拿手机号
		SharedPreferences sp = getSharedPreferences( "register_phone",
		                                             Context.MODE_PRIVATE );
		// The first read uses a null default, so a missing or blank number leaves the field empty;
		// the second read with "" cannot then return null.
		if ( sp != null && !CommonUtils.isBlank(
				sp.getString( "mobile", null ) ) )
		{
			// This local shadows the static mobile field, so only the text box is filled.
			// setSelection puts the cursor after the last digit, for example at position 11 for an
			// 11-digit number.
			String mobile = sp.getString( "mobile", "" );
			phoneEdit.setText( mobile );
			phoneEdit.setSelection( mobile.length() );
		}
		// 验证码
		verifyCodeEdit = (EditText) findViewById( R.id.txt_verificationCode );
		// 密码
		passwordEdit = (EditText) findViewById( R.id.txt_setPassword );
		// 获取验证码
		getCodeButton = (TextView) findViewById( R.id.btn_getPhoneCode );
		// 注册按钮
		Button registButton = (Button) findViewById( R.id.btn_confirmRegister );
		getCodeButton.setOnClickListener( this );
		registButton.setOnClickListener( this );
	}

	/**
	 * @Title: cancelPendingRequest
	 * @Description: 通过标识取消响应的httpcall请求
	 * @param: @param tag
	 * @return: void
	 */
	private void cancelPendingRequest(String tag)
	{
		// The entry is removed even when the call has already finished, so the map never keeps a
		// stale call for this tag.
		Call call = pendingRequests.remove( tag );

		if ( call != null && !call.isCanceled() )
		{
			call.cancel();
		}
	}

	/**
	 * @Title: cancelAllPendingRequests
	 * @Description: 取消所有请求
	 * @param:
	 * @return: void
	 */
	private void cancelAllPendingRequests()
	{
		// Entries are cancelled but left in the map; this is called only from onDestroy.
		for ( Call call : pendingRequests.values() )
		{
			if ( !call.isCanceled() )
			{
				call.cancel();
			}
		}
	}

	/**
	 * Every launch carries the extra register="1", and the result comes back to onActivityResult
	 * under the given request code.
	 */
	protected void launchForResult(Class<?> activityClass,
	                                int requestCode)
	{
		Intent intent = new Intent( this, activityClass );
		intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		intent.putExtra( "register", "1" );
		startActivityForResult( intent, requestCode );
	}


	/**
	 * The granted permission is not checked; any grant opens the scanner with requestCodeScan.
	 */
	@Override
	protected void onPermissionGranted(String permission)
	{
		launchForResult( CaptureActivity.class,
		                 requestCodeScan );
	}

	@Override
	@Instrumented
	public void onClick(View view)
	{
		// VdsAgent receives the click first, before any button-specific handling.
		VdsAgent.onClick( this, view );
		Intent intent = null;
		switch ( view.getId() )
		{
			case R.id.btn_getPhoneCode:
				// Checks run in order (blank, format, network), and the first one that fails shows
				// a toast and returns without sending anything.
				mobile = phoneEdit.getText().toString();
				if ( CommonUtils.isBlank( mobile ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "输入你的手机号",
					                          0 );
					return;
				}
				// Eleven digits: a 1, then 3 to 9, then nine more digits. "13812345678" passes,
				// "12812345678" fails on its second digit, and a 10-digit number fails on length.
				if ( !CommonUtils.matchesRegex( mobile, "^1[3-9]\\d{9}$" ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "手机号错误，请重新输入",
					                          0 );
					return;
				}
				if ( !NetworkUtils.isNetworkConnected( RegisterActivity.this ) )
				{
					ToastUtils.showToastRes( RegisterActivity.this,
					                         R.string.toast_check_network,
					                         0 );
					return;
				}

				try
				{
					// The number is AES-encrypted and then URL-encoded as UTF-8, so the cipher
					// text is escaped before userApi sends it.
					String pnum = AesCipher.encrypt( mobile );
					pnum = URLEncoder.encode( pnum, "utf-8" );
					// Cancelling the earlier SMS call first keeps two responses from both starting
					// the countdown after a quick resend.
					cancelPendingRequest( phoneCodeTag );
					// The number is saved before the request, so the next visit pre-fills it even
					// if the request fails.
					SharedPreferences sp = getSharedPreferences( "register_phone",
					                                             Context.MODE_PRIVATE );
					SharedPreferences.Editor editor = sp.edit();
					editor.putString( "mobile", mobile );
					editor.apply();

					// Both callbacks below dismiss this dialog, on failure and on response alike.
					showLoadingDialog( this );

					Call call = userApi.requestSmsCode( pnum,
					                                        new HttpHelper.HttpCallback()
					                                        {
						                                        @Override
						                                        public void onFailure(Call request, IOException e)
						                                        {
							                                        dismissLoadingDialog();
							                                        LogManager.logDebug( TAG,
							                                                             "请求失败＝ " +
							                                                             "request : " +
							                                                             request.toString() );
						                                        }

						                                        @Override
						                                        public void onResponse(
								                                        Call call, Response res)
								                                        throws IOException
						                                        {
							                                        dismissLoadingDialog();

							                                        // The body is read into a string once and then used
							                                        // for logging, parsing and the offline check.
							                                        String hhr_ = res.body().string();
							                                        LogManager.logDebug( TAG,
							                                                             "返回实体为2＝" +
							                                                             hhr_ );
							                                        try
							                                        {
								                                        JSONObject jb     = new JSONObject(
										                                        hhr_ );
								                                        String     status = jb.getString(
										                                        "status" );
								                                        // "0" means the code was sent. For any other status,
								                                        // the server's msg is shown unless
								                                        // showOfflineDialogIfNeeded handles the body and
								                                        // returns true.
								                                        if ( status.equals( "0" ) )
								                                        {
									                                        // The countdown changes the button view, so it is
									                                        // posted to mainHandler rather than run on the
									                                        // callback's thread.
									                                        mainHandler.post(
											                                        new Runnable()
											                                        {
												                                        @Override
												                                        public void run()
												                                        {
													                                        countDownHelper = VerifyCodeTimer.startCountdown(
															                                        getCodeButton );
												                                        }
											                                        } );
								                                        }
								                                        else
								                                        {
									                                        if ( !showOfflineDialogIfNeeded(
											                                        hhr_ ) )
										                                        showToastStr(
												                                        RegisterActivity.this,
												                                        jb.getString(
														                                        "msg" ),
												                                        true );
								                                        }

							                                        }
							                                        catch (JSONException e)
							                                        {
								                                        // Malformed JSON or a missing "status" or "msg" key
								                                        // is only printed; the dialog has already been
								                                        // dismissed above.
								                                        e.printStackTrace();
							                                        }
						                                        }
					                                        } );

					// Stored after the call is created, so a later resend or onDestroy can cancel
					// it by tag.
					pendingRequests.put( phoneCodeTag, call );
				}
				catch (Exception e)
				{
					// Encryption or encoding failures land here before any request is made.
					e.printStackTrace();
				}
				break;
			case R.id.backTV:
				finish();
				break;

			case R.id.tv_agreementLabel:
			case R.id.tv_agreementLabel_green:
				// 进入注册协议界面
				intent = new Intent( this, UserAgreementActivity.class );
				startActivity( intent );
				break;
			case R.id.iv_twocode:
				// The scanner is opened only from onPermissionGranted, once the camera permission
				// is available.
				requestPermissionIfNeeded(
						Manifest.permission.CAMERA );
				break;
			case R.id.btn_confirmRegister: // 注册按钮
				// Presence checks (mobile, code, password) run before the format checks, and the
				// network check comes last; the first failure shows a toast and returns.
				final String code = verifyCodeEdit.getText().toString();
				recommendCode = recommendCodeEdit.getText().toString();
				LogManager.logDebug( TAG,
				                     "请求验证码：＝" );
				password = passwordEdit.getText().toString();
				mobile = phoneEdit.getText().toString();
				if ( CommonUtils.isBlank( mobile ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "输入你的手机号",
					                          0 );
					return;
				}
				if ( CommonUtils.isBlank( code ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "请输入验证码",
					                          0 );
					return;
				}
				if ( CommonUtils.isBlank( password ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "输入你的密码",
					                          0 );
					return;
				}
				if ( !CommonUtils.matchesRegex( mobile, "^1[3-9]\\d{9}$" ) )
				{ // 手机号正则验证
					ToastUtils.showToastText( RegisterActivity.this,
					                          "手机号错误，请重新输入",
					                          0 );
					return;
				}
				// Four to sixteen digits: "123456" passes, while "123" and "12a4" fail.
				if ( !CommonUtils.matchesRegex( code, "^\\d{4,16}$" ) )
				{ // 四至十六为数字
					ToastUtils.showToastText( RegisterActivity.this,
					                          "验证码错误，请重新输入",
					                          0 );
					return;
				}
				// Six to sixteen letters, digits, spaces, underscores or hyphens: "abc_12" passes,
				// and "abc12" fails because it is only five characters long.
				if ( !CommonUtils.matchesRegex( password,
				                                "^[A-Za-z0-9 _-]{6,16}$" ) )
				{
					ToastUtils.showToastText( RegisterActivity.this,
					                          "请输入6-16位字母数字",
					                          0 );
					return;
				}
				if ( !NetworkUtils.isNetworkConnected( RegisterActivity.this ) )
				{
					ToastUtils.showToastRes( RegisterActivity.this,
					                         R.string.toast_check_network,
					                         0 );
					return;
				}
				// Only this MD5 hash is sent as the password. The mobile number goes as typed, and
				// the recommend code goes as typed or scanned, possibly empty.
				String pwd = Md5Util.md5( password );
				LogManager.logDebug( TAG, "barcode的值：" + recommendCode );

				cancelPendingRequest( registerTag );

				userApi.registerAccount( mobile, code, pwd, recommendCode,
				                         new HttpHelper.HttpCallback()
				                         {
					                         @Override
					                         public void onFailure(Call request, IOException e)
					                         {
						                         // A failed request is only logged; the user sees no
						                         // toast.
						                         LogManager.logDebug( TAG,
						                                              "请求失败＝ " +
						                                              "request : " +
						                                              request.toString() );
					                         }

					                         @Override
					                         public void onResponse(
							                         Call call,
							                         Response res)
							                         throws IOException
					                         {
						                         String hhr_ = res.body().string();
						                         LogManager.logDebug( TAG,
						                                              "onResponse():::barcode的值：" +
						                                              recommendCode );

						                         try
						                         {
							                         JSONObject jb = null;
							                         jb = new JSONObject( hhr_ );
							                         // optString gives "" when "data" is absent; it is
							                         // parsed only on the success branch.
							                         String data = jb.optString(
									                         "data" );
							                         if ( jb.getString(
									                         "status" )
									                         .equals( "0" ) )
							                         {
								                         // Every field is read with getString, so any missing
								                         // key throws JSONException and skips both the save
								                         // and the navigation.
								                         JSONObject jb1 = new JSONObject(
										                         data );
								                         UserAccount logined = new UserAccount();
								                         logined.setUid(
										                         jb1.getString(
												                         "uid" ) );
								                         // The stored password is the same MD5 hash that was
								                         // sent, recomputed from the password field.
								                         logined.setPassword(
										                         Md5Util.md5(
												                         password ) );
								                         logined.setToken( jb1
										                                           .getString(
												                                           "token" ) );
								                         logined.setDeviceNum( jb1
										                                               .getString(
												                                               "devicenum" ) );
								                         logined.setMobile( jb1
										                                            .getString(
												                                            "mobile" ) );
								                         logined.setNickname( jb1
										                                              .getString(
												                                              "nickname" ) );
								                         logined.setHeadShotUrl( jb1
										                                                 .getString(
												                                                 "headshoturl" ) );
								                         logined.setIsRecommended( jb1
										                                                   .getString(
												                                                   "is_recommend" ) );
								                         logined.setRecommendedCode( jb1
										                                                     .getString(
												                                                     "recommend_number" ) );
								                         logined.setRecommendUrl( jb1
										                                                  .getString(
												                                                  "recommend_qr_code_url" ) );

                                                         // The account is saved on the callback thread before
                                                         // the UI post, so it is stored before MainActivity
                                                         // starts.
                                                         StatefulEntityDao.save(RegisterActivity.this, logined);

								                         mainHandler.post(
										                         new Runnable()
										                         {
											                         @Override
											                         public void run()
											                         {

												                         Intent it = new Intent(
														                         RegisterActivity.this,
														                         MainActivity.class );
												                         // setFlags below replaces the flags set here, so the
												                         // intent ends up with only FLAG_ACTIVITY_CLEAR_TOP.
												                         it.addFlags(
														                         Intent.FLAG_ACTIVITY_SINGLE_TOP );
												                         it.setFlags(
														                         Intent.FLAG_ACTIVITY_CLEAR_TOP );
												                         startActivity(
														                         it );
												                         // The result is set before finish, so a caller that
												                         // started this screen for a result receives
												                         // RESULT_OK.
												                         setResult(
														                         Activity.RESULT_OK );
												                         RegisterActivity.this
														                         .finish();
											                         }
										                         } );

							                         }
							                         else
							                         {
								                         // On failure the server's msg is shown first, and
								                         // showOfflineDialogIfNeeded then also gets the raw
								                         // body.
								                         showToastLong(
										                         RegisterActivity.this,
										                         jb.getString(
												                         "msg" ) );
								                         showOfflineDialogIfNeeded(
										                         hhr_ );
							                         }

						                         }
						                         catch (JSONException e)
						                         {
							                         e.printStackTrace();
						                         }
					                         }
				                         } );
				break;
		}
	}

	private void stopCountDown()
	{
		// This stays null when no SMS request has returned status "0".
		if ( countDownHelper != null )
		{
			countDownHelper.cancel();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The timer stops and pending calls are cancelled before super, so a late SMS response
		// cannot start or keep a countdown on a destroyed screen.
		stopCountDown();
		cancelAllPendingRequests();
		super.onDestroy();
	}

	/**
	 * 扫描二维码返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data)
	{
		// 处理扫描结果（在界面上显示）
		if ( requestCode == requestCodeScan && null != data )
		{
			// resultCode is not checked, only the request code and a non-null intent. A null or
			// empty result leaves the text box unchanged, and the register handler re-reads that
			// box anyway.
			recommendCode = data.getStringExtra( "result" );
			if ( !TextUtils.isEmpty( recommendCode ) )
			{
				recommendCodeEdit.setText( recommendCode );
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
}
