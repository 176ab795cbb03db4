/*
 * Lets the user enter an amount and pay it onto a patient card, using one of two wallets: payType
 * 2 for Alipay and 3 for WeChat. Input is held to two decimals and five characters, and the amount
 * is checked against a per-hospital maximum. submitRecharge then hands the amount to
 * DepositPayment, whose callback either polls for confirmation through pollTask and
 * isCheckComplete or asks the server for the final state in queryRechargeResult. Results also come
 * in through onInput, registered with CallbackDispatcher in initViews and removed in onDestroy. A
 * confirmed payment finishes with RESULT_OK, which the balance screen uses to refresh.
 */
package com.jalvirix.ui.activity.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.activity.recharge.RechargeRecordActivity;
import com.jalvirix.ui.activity.recharge.RecharkInfoActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositPayment;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class PatientCardRechargeActivity extends BaseActivity implements TextWatcher, View.OnClickListener,  OnInputListener{

	public static final String TAG = "PatientCardRechargeActivity";

	public static final String EXTRA_FAMILY_ID = "family_id";

	public static final String EXTRA_CARD_NO = "card_no";

	public static final String EXTRA_CARD_TYPE = "card_type";

	private ImageView alipayCheckView,
			wechatCheckView;

	private EditText amountInput;

	private Button rechargeButton;

	private Hospital hospital;

	private DepositPayment payManager;

	private RegistrationApi2 cardApi;

	/**
	 * Whole yuan; replaced in initViews by the hospital's singleRechargeMax, truncated, e.g.
	 * "1000.5" gives 1000.
	 */
	private int maxAmount = 500;

	private int payType =2;

	private int cardType = -1;
	
	/**
	 * Number of pollTask runs since the last submitRecharge; isCheckComplete stops requesting
	 * checks once it exceeds 4.
	 */
	private int checkCount = 0;
	
	private TextView pricePromptText;
	
	/**
	 * orderNo is filled in by the payment callbacks and used by polling, onInput and
	 * queryRechargeResult; memberName is kept so the later callback can pass it to the result
	 * screen.
	 */
	private String orderNo, memberName = "";
	
	/**
	 * Each run asks the chosen wallet's path for the payment outcome once. It does not post itself
	 * again; further runs come only from isCheckComplete posting it again, and removeCallbacks
	 * drops any pending run once the count reaches 4.
	 */
	private Runnable pollTask = new Runnable() {

		@Override
		public void run() {
			checkCount++;
			if(payType==2){
				payManager.notifyPayResult();
			}else if(payType==3){
				payManager.setPayTip(orderNo);
			}

			if (checkCount>=4){
				mainHandler.removeCallbacks(pollTask);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkHospitalSelected()) {
			finish();
		} else {
			setContentView(R.layout.activity_patientcard_recharge);
			initViews();
		}
	}

	private void initViews() {
		cardType = getIntent().getIntExtra(EXTRA_CARD_TYPE, -1);
		alipayCheckView = (ImageView) findViewById(R.id.img_selected);
		wechatCheckView = (ImageView) findViewById(R.id.img_selected_2);
		amountInput = (EditText) findViewById(R.id.edt_amount);
		rechargeButton = (Button) findViewById(R.id.btn_recharge);
		pricePromptText = (TextView) findViewById(R.id.price_prompt);
		// The filter must be in place before the watcher so typed characters are already
		// normalised when onTextChanged checks them.
		setAmountFilter(amountInput);
		amountInput.addTextChangedListener(this);
		rechargeButton.setOnClickListener(this);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
		findViewById(R.id.layout_alipay).setOnClickListener(this);
		findViewById(R.id.layout_wxpay).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_pay_record).setOnClickListener(this);
		// The single DepositPayment instance is reused by pollTask, onInput and every submit; its
		// callback is replaced on each submitRecharge.
		payManager = new DepositPayment(this, -1);
		BaseApi<RegistrationApi2> baseApi = new BaseApi<RegistrationApi2>();
		cardApi = baseApi.resolveApi(BaseApi.ApiType.REGISTRATION);
		hospital = HospitalHolder.getInstance().hospital;
		if (hospital != null) {
			if (!TextUtils.isEmpty(hospital.singleRechargeMax)) {
				maxAmount = (int) Float.parseFloat(hospital.singleRechargeMax);
			}
		}
		pricePromptText.setText("(注:最大充值金额为: " + maxAmount + " 元)");
		CallbackDispatcher.getInstance().addInputListener(this);
	}

	private String getCardNo() {
		String cardNo = getIntent().getStringExtra(EXTRA_CARD_NO);
		return TextUtils.isEmpty(cardNo) ? "" : cardNo;
	}

	private int getFamilyId() {
		return getIntent().getIntExtra(EXTRA_FAMILY_ID, -1);
	}

	private FamilyMember getFamilyMember() {
		return CacheEntityDao.findCacheEntity(this, "familyid='"
				+ getFamilyId() + "'", null, false);
	}

	private String getAmountText() {
		return amountInput.getText().toString().trim();
	}


	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
		// The button stays disabled for empty text and for the zero forms "0", "0.", "0.0" and
		// "0.00"; any other text enables it.
		if (cs.toString().length() > 0 && !TextUtils.equals(cs.toString(), "0") && !TextUtils.equals(cs.toString(), "0.")
				&& !TextUtils.equals(cs.toString(), "0.0") && !TextUtils.equals(cs.toString(), "0.00")) {
			rechargeButton.setEnabled(true);
		} else {
			rechargeButton.setEnabled(false);
		}
		Editable editable = amountInput.getText();
		int len = editable.length();

		// Anything past five characters is cut off, e.g. "12345.6" becomes "12345", and the cursor
		// is clamped to the new length. The setText call triggers this method again, but with
		// length 5, so it does not repeat.
		if (len > 5) {
			int selEndIndex = Selection.getSelectionEnd(editable);
			String str = editable.toString();
			String newStr = str.substring(0, 5);
			amountInput.setText(newStr);
			editable = amountInput.getText();

			int newLen = editable.length();
			if (selEndIndex > newLen) {
				selEndIndex = editable.length();
			}
			Selection.setSelection(editable, selEndIndex);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}
	
	private void setAmountFilter(EditText editText) {
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				// Typing "." or "0" into an empty field yields "0", so "." alone becomes "0" and a
				// further "." then gives "0.".
				if (source.equals(".") || source.equals("0")) {
					if (dest.toString().length() == 0) {
						return "0";
					}
				}
				if (dest.toString().contains("0.")) {
					// Deleting from a two-character "0." clears the whole field and disables the
					// button.
					if (dest.toString().length() == 2 && TextUtils.isEmpty(source)){
						editText.setText("");
						rechargeButton.setEnabled(false);
					}
				}

				if (dest.toString().contains(".")) {
					int index = dest.toString().indexOf(".");
					// With two digits already after the point ("." plus two characters), the input
					// is rejected; e.g. "12.34" cannot take another digit.
					if (dest.toString().substring(index).length() == 3) {
						return "";
					}
				}
				return null;
			}
		} });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mainHandler.removeCallbacks(pollTask);
		CallbackDispatcher.getInstance().removeInputListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this,view);
		if (view.getId() == R.id.btn_back) {
			finish();
		} else if (view.getId() == R.id.layout_alipay) {
			alipayCheckView.setVisibility(View.VISIBLE);
			wechatCheckView.setVisibility(View.INVISIBLE);
			payType = 2;
		} else if (view.getId() == R.id.layout_wxpay) {
			payType = 3;
			wechatCheckView.setVisibility(View.VISIBLE);
			alipayCheckView.setVisibility(View.INVISIBLE);
		}else if (view.getId() == R.id.btn_recharge) {
			String amount = getAmountText();
			int ins = -1;
			try {
				// The amount is truncated to whole yuan for the limit check; empty or unparsable
				// text leaves ins at -1. Example: "500.9" gives 500, which passes a limit of 500.
				float dd = Float.valueOf(amount);
				ins = Float.valueOf(dd).intValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(amount) || ins == -1) {
				showToastStr(this, "请输入金额", true);
			} else {
				if (ins > maxAmount) {
					showToastStr(this, "一次最大金额只能充值" + maxAmount + "元", true);
					// An over-limit amount is replaced with the maximum rather than sent, so the
					// user must press again to pay.
					amountInput.setText(maxAmount + "");

				} else {
					submitRecharge(payType);
				}
			}
		} else if (view.getId() == R.id.tv_pay_record) {
			Intent intent = new Intent(this, RechargeRecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("card_no", getCardNo());
			intent.putExtra("payType", payType);
			startActivity(intent);
		}
	}

	/**
	 * Does nothing when the family member is not in the cache or no hospital is set. Otherwise it
	 * resets the poll count, shows a loading dialog, installs the callback and starts the card
	 * payment with the "JZKCZ" code and the chosen pay type.
	 */
	private void submitRecharge(int type) {
		FamilyMember member = getFamilyMember();
		if (member != null && hospital != null) {
			checkCount=0;
			showCancelableLoading(this, false);
			memberName = member.name;
			payManager.setPayCallback(new PaymentHelper.PayCallback() {
				@Override
				public void onResponse(String resultChannel,Map<String,String> params,String msg){
					dismissLoadingDialog();
					 // A false result means a check has just been scheduled, so this reply is not
					 // treated as final yet.
					 if(isCheckComplete(params)){
						 String signresult=params.get("signresult");
						 if(!TextUtils.isEmpty(signresult)){
							 // Only signresult "0" leads to the result screen, which gets the
							 // order number, member name, amount, card number, type and pay type;
							 // a missing or empty signresult does nothing.
							 if(signresult.equals("0")){//交易成功
								 if (params.get("orderNo")!=null){
									 orderNo = params.get("orderNo").toString();
								 }
									Intent intent =new Intent(PatientCardRechargeActivity.this,PatientCardExtremelyActivity.class);
									intent.putExtra("bsOrderNo", orderNo);
									intent.putExtra("name", memberName);
									intent.putExtra("price",getAmountText());
									intent.putExtra("cardNo", getCardNo());
									intent.putExtra("cardType", ""+cardType);
									intent.putExtra("payType", type);
									startActivity(intent);
							 }else{
								 showToastStr(PatientCardRechargeActivity.this, "充值失败", true);
							 }
						 }
					 }
				}
				@Override
				public void onSuccess(String resultChannel,
						Map<String, String> resultParams) {
					dismissLoadingDialog();
					// A reported success is still confirmed with the server before the screen
					// closes.
					queryRechargeResult();

				}

				@Override
				public void onError(String errorMsg) {
					dismissLoadingDialog();
					showToastRes(PatientCardRechargeActivity.this,R.string.network_error, true);
				}

				@Override
				public void onResult(String success, String orderNo) {
					dismissLoadingDialog();
					// Keeps the order number so later polls, onInput and queryRechargeResult refer
					// to this order.
					PatientCardRechargeActivity.this.orderNo = orderNo;
				}

				@Override
				public void onStatus(String code, int status) {
					dismissLoadingDialog();
				}
			});
			payManager.payHospitalCard(getAmountText(),
					String.valueOf(member.familyId), getCardNo(),
					"" + cardType, hospital.name, hospital.code, member.cid,
					hospital.pkregHospitalId, member.name, "JZKCZ",type);
		}
	}

	@Override
	public void onInput(String in) {
		// Strings other than "SUCCESS" and "FAIL" are ignored.
		if(in.equals("SUCCESS")){
			payManager.setPayTip(orderNo);
		}else if(in.equals("FAIL")){
			dismissLoadingDialog();
			showToastRes(PatientCardRechargeActivity.this,R.string.toast_recharge_fail, true);
		}

	}
	/**
	 * Returns true, meaning the reply can be acted on now, when params are null or empty, more
	 * than four checks have run, or checkresult is missing or not "1". For "1" it shows the
	 * loading dialog, posts pollTask to run 5 seconds later and returns false.
	 */
	private boolean isCheckComplete(Map<String, String> params){
		 if(params==null||params.size()==0) {
			 Log.w("salon", " 停止校验 end");
			 return true;
		 }
		 if(checkCount>4) {//超过了四次 不准备校验
			 Log.w("salon", " 停止校验 end");
			 return true;
		 }

		 if (params.get("checkresult")==null){
			 Log.w("salon", " 停止校验 end");
			 return true;
		 }

		 String checkresult = params.get("checkresult").toString();
		 if(!TextUtils.isEmpty(checkresult)){
			 if(checkresult.equals("1")){//需要校验交易结果
			 	 showCancelableLoading(this, false);
				 mainHandler.postDelayed(pollTask, 5000);
				 Log.w("salon", " 开始校验 start");
				 return false;
			 }else {//无需校验交易结果
				 return true;
			 }
		 }else {
			 return true;
		 }

		}
	/**
	 * Sends orderNo and the card number through cardApi.cancelOrder and reads data.payresult from
	 * the reply: "0" opens RecharkInfoActivity, sets RESULT_OK and finishes; "1" or "2" shows the
	 * failure toast; any other value does nothing.
	 */
	private void queryRechargeResult() {
		cardApi.cancelOrder(this, orderNo,getCardNo(), new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException ex) {
				if(PatientCardRechargeActivity.this!=null) {
					showToastRes(PatientCardRechargeActivity.this,R.string.toast_recharge_fail, true);
				}
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				if(PatientCardRechargeActivity.this!=null) {
					String json = response.body().string();
					if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
						JSONObject jsonObject = JsonParseUtil
								.parseJsonObject(json);
						JSONObject object = jsonObject.optJSONObject("data");

						String payresult = object.optString("payresult");
						if (payresult.equals("0")) {
							//交易成功
							Intent intent =new Intent(PatientCardRechargeActivity.this,RecharkInfoActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("bsOrderNo", orderNo);
							PatientCardRechargeActivity.this.startActivity(intent);
							setResult(Activity.RESULT_OK);
							finish();
						} else if (payresult.equals("1") || payresult.equals("2")) {
							showToastRes(PatientCardRechargeActivity.this, R.string.toast_recharge_fail, true);
						}
					} else {
						// On a failed status, with no offline dialog shown, the server's "msg" is
						// shown as a toast; it may be empty.
						if (!showOfflineDialogIfNeeded(json) && !showOfflineDialogIfNeeded(json)) {
							String message = "";
							JSONObject messageObject = JsonParseUtil.parseJsonObject(json);
							if (messageObject != null) {
								message = messageObject.optString("msg");
							}
							showToastStr(PatientCardRechargeActivity.this, message, true);
						}
					}
				}
			}
		
		});
	}

}
