/*
 * Lets the user pay the fee for a registration slot, then shows the resulting order. loadData
 * reads the slot, patient and fee from intent extras, fills the summary and shows only the payment
 * options the selected hospital allows; tapping one sets payWay and enables confirm. Confirm
 * checks the card balance for card payment, then hands everything to DepositPayment, whose
 * callbacks either fill orderDetail directly for card payment or look the order up by number,
 * possibly re-checking the payment result after a 5-second delay. Payment outcome messages also
 * arrive through onInput, registered with CallbackDispatcher in onCreate and removed in onDestroy.
 */
package com.jalvirix.ui.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositPayment;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class TodayRegistrationActivity extends BaseActivity
		implements View.OnClickListener, OnInputListener {

	private TextView hospitalView, doctorNameView, doctorDepartView, patientNameView, dateView, timeView, feeView,
			cardPriceView;
	private LinearLayout payWayLayout;
	private RelativeLayout alipayLayout, wxpayLayout, cardLayout;
	private Button confirmButton;
	private ImageView alipaySelectedIcon, wxpaySelectedIcon, cardSelectedIcon;
	private DepositPayment payManager;
	private Dialog balanceDialog;
	private String cardType;

	private String orderNo, familyIdText;
	private String patientCode, timeSlotPrefix, regDate, timeText, patientName;
	/**
	 * payAmount is copied from paySumDecimal in loadData and sent as the amount; it stays null
	 * when loadData finds missing data.
	 */
	private BigDecimal payAmount, paySumDecimal;
	private String hospitalCode = "";
	private String attendanceCard = "";
	private String hospitalPkregId = "";
	private HospitalApi orderService = (HospitalApi) new BaseApi().resolveApi(BaseApi.ApiType.NONE);
	private MedicalApi cardService;
	/**
	 * Slot array from the "params" extra; indices 1, 2, 6, 7, 11, 13 and 14 are read.
	 */
	private String[] params; 
	private boolean isTodayPay = false;
	protected static final int REQUEST_CODE = 101;
	private static final String TAG = "TodayRegistrationActivity";
	private Double paySum = 0.0;
	private String scheduleId;
	private Double cardBalance = 0.0;
	private int familyId;
	/**
	 * 0 until a payment layout is tapped, then 2 for the alipay layout, 3 for the wxpay layout or
	 * 5 for the card layout.
	 */
	private int payWay;


	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When no hospital is selected the screen closes before any layout is set or listener
		// registered.
		if (!checkHospitalSelected())
			finish();
		else {
			setContentView(R.layout.activity_todayregistertion);
			bindViews();
			loadData();
			CallbackDispatcher.getInstance().addInputListener(this);

		}
	}

	private void bindViews() {
		// Allocated here with 14 slots so both the card path and the lookup path can fill indices
		// 0 to 13 before the array is sent to TodayOrderDetailActivity.
		orderDetail = new String[14];
		alipayLayout = (RelativeLayout) findViewById(R.id.layout_alipay);
		wxpayLayout = (RelativeLayout) findViewById(R.id.layout_wxpay);
		cardLayout = (RelativeLayout) findViewById(R.id.layout_card);
		hospitalView = (TextView) findViewById(R.id.tv_hospital);
		doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
		doctorDepartView = (TextView) findViewById(R.id.tv_doctor_depart);
		patientNameView = (TextView) findViewById(R.id.tv_name);
		dateView = (TextView) findViewById(R.id.tv_date);
		timeView = (TextView) findViewById(R.id.tv_time);
		feeView = (TextView) findViewById(R.id.tv_fee);
		cardPriceView = (TextView) findViewById(R.id.card_price);
		payWayLayout = (LinearLayout) findViewById(R.id.layout_pay_way);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		alipaySelectedIcon = (ImageView) findViewById(R.id.img_selected);
		wxpaySelectedIcon = (ImageView) findViewById(R.id.img_selected_2);
		cardSelectedIcon = (ImageView) findViewById(R.id.img_selected_3);
		
		confirmButton.setOnClickListener(this);
		
		alipayLayout.setOnClickListener(this);
		wxpayLayout.setOnClickListener(this);
		cardLayout.setOnClickListener(this);
		payManager = new DepositPayment(this, 1);

		cardService = (MedicalApi) new BaseApi().resolveApi(BaseApi.ApiType.PATIENTCARD);

	}

	private void loadData() {
		TitleBarHelper.create(this, 0,
				getResources().getString(R.string.pay_register_fee));
		scheduleId = getIntent().getStringExtra("scheduleId");
		attendanceCard = getIntent().getStringExtra("attendancecard");
		// paySum defaults to 0 when the extra is absent; BigDecimal.valueOf uses the double's
		// decimal string form, so 12.5 becomes exactly 12.5.
		paySum = getIntent().getDoubleExtra("pay_sum", 0);
		paySumDecimal = BigDecimal.valueOf(paySum);
		// Defaults to true, which later sends type 1 to the payment call instead of 0.
		isTodayPay = getIntent().getBooleanExtra("isTodayPay", true);
		params = getIntent().getStringArrayExtra("params");
		// Defaults to 1 and keys the cached family member lookup below.
		familyId = getIntent().getIntExtra("fid", 1);
		cardType = getIntent().getStringExtra("cardType");
		FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid=" + familyId, null, false);
		familyIdText = String.valueOf(familyId);
		Hospital hospital = HospitalHolder.getInstance().hospital;
		// If the member, params or hospital is missing, no view is filled and the payment fields
		// stay null.
		if (member == null || params==null || hospital == null) {
			
		} else {
			patientCode = params[2];
			// params[7] carries a one-character prefix followed by the time text, e.g. "X0930"
			// gives prefix "X" and time "0930".
			timeSlotPrefix = params[7].substring(0, 1);
			// Slashes become dashes, e.g. "a/b/c" becomes "a-b-c".
			regDate = params[6].replaceAll("[/]", "-");
			timeText = params[7].substring(1, params[7].length());
			patientName = member.name;
			
			hospitalCode = hospital.code;
			hospitalPkregId = hospital.pkregHospitalId;
			payAmount = paySumDecimal;
			
			hospitalView.setText(params[13]);
			doctorNameView.setText(params[11]);
			doctorDepartView.setText(params[14]);
			patientNameView.setText(patientName);
			dateView.setText(params[6].replace('/', '-'));
			timeView.setText(timeText);
			feeView.setText(String.format(getString(R.string.money_rmb), CommonUtils.formatMoney(paySum + "")));
			// Stays disabled until a payment option is tapped in onClick.
			confirmButton.setEnabled(false);
			ArrayList<String> payTypes = JsonParseUtil.parsePayTypes(hospital.payTypes);
			if (payTypes.size() > 0) {
				payWayLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < payTypes.size(); i++) {
					String type = payTypes.get(i);
					// Pay type "2" reveals the alipay option, "3" the wxpay option and "4" the
					// card option, which then sets payWay 5; other codes are ignored.
					if (type.equals("2")) {
						alipayLayout.setVisibility(View.VISIBLE);
					}
					if(type.equals("3")){
					wxpayLayout.setVisibility(View.VISIBLE);
				}
					if (type.equals("4")) {
						cardLayout.setVisibility(View.VISIBLE);
					}
				}

				// The card balance is fetched only when at least one pay type exists.
				loadCardBalance();
			} else {
				confirmButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Started for a result so the detail screen's RESULT_OK can close this screen as well.
	 */
	private void openOrderDetail() {
		Intent intent = new Intent();
		intent.setClass(TodayRegistrationActivity.this, TodayOrderDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("info", orderDetail);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Pressing back on the detail screen returns RESULT_OK, so this screen also returns RESULT_OK
	 * and closes, ending the flow.
	 */
	protected void onActivityResult(final int requestCode,
			final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == REQUEST_CODE) && (resultCode == RESULT_OK)
				&& this != null) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		BigDecimal paysumDec;
		switch (view.getId()) {
		case R.id.btn_confirm:
			// Confirm does nothing until a payment option has set payWay to 2, 3 or 5.
			if (payWay!=2 && payWay !=3&&payWay!=5)
				break;
			if (payWay == 5) {
				// Fee and balance are compared as BigDecimal; e.g. a balance of 20.0 and a fee of
				// 25.0 give compareTo -1, so the recharge dialog opens instead of paying.
				paysumDec = new BigDecimal(paySum);
				BigDecimal balanceDec = new BigDecimal(cardBalance);
				// 余额不足提醒充值
				if (balanceDec.compareTo(paysumDec) < 0) {
					showBalanceDialog();
					break;
				}
			}
			showCancelableLoading(this, false);
			if (isTodayPay) {
				submitPayment(payWay, 1);
			} else {
				submitPayment(payWay, 0);
			}
			break;
		case R.id.layout_alipay:
			alipaySelectedIcon.setVisibility(View.VISIBLE);
			wxpaySelectedIcon.setVisibility(View.INVISIBLE);
			cardSelectedIcon.setVisibility(View.INVISIBLE);
			confirmButton.setText("立即支付");
			confirmButton.setEnabled(true);
			payWay = 2;
			break;
		case R.id.layout_wxpay:
			wxpaySelectedIcon.setVisibility(View.VISIBLE);
			alipaySelectedIcon.setVisibility(View.INVISIBLE);
			cardSelectedIcon.setVisibility(View.INVISIBLE);
			confirmButton.setText("立即支付");
			confirmButton.setEnabled(true);
			payWay = 3;
			break;
		case R.id.layout_card:
			wxpaySelectedIcon.setVisibility(View.INVISIBLE);
			alipaySelectedIcon.setVisibility(View.INVISIBLE);
			cardSelectedIcon.setVisibility(View.VISIBLE);
			confirmButton.setText("立即支付");
			confirmButton.setEnabled(true);
			payWay = 5;
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the registration and payment request, then attaches the callbacks; payAmount is passed
	 * as two separate string arguments and params[1] is passed through unchanged.
	 */
	private void submitPayment(int payWay, int type) {
		payManager.payAppointment(String.valueOf(payAmount), familyIdText,
				patientCode, timeSlotPrefix, regDate, timeText,
				attendanceCard, hospitalCode, hospitalPkregId, patientName,
				payWay, String.valueOf(payAmount), params[1], type, cardType,scheduleId);
		payManager.setPayCallback(new PaymentHelper.PayCallback() {

			@Override
			public void onSuccess(String url, Map<String, String> response) {
				dismissLoadingDialog();
				// Card payment returns the order fields in the response map, so the detail screen
				// opens at once; the other ways return only an order number, which is then looked
				// up.
				if (TodayRegistrationActivity.this.payWay == 5) {
					fillOrderDetail(response);
					openOrderDetail();
				} else {
					orderNo = response.get("orderNo");
					queryOrderDetail(orderNo);
				}
			}

			@Override
			public void onError(String msg) {
				dismissLoadingDialog();
				// The button is re-enabled only when the device is offline; other errors just
				// close the loading dialog.
				if (!NetworkUtils.isNetworkConnected(TodayRegistrationActivity.this)) {
					ToastUtils.showToastRes(TodayRegistrationActivity.this,
							R.string.toast_check_network, 0);
					confirmButton.setEnabled(true);
				}
			}

			@Override
			public void onStatus(String url, int statusCode) {
				dismissLoadingDialog();
			}

			@Override
			public void onResponse(String url, Map<String, String> response,
					String msg) {
				dismissLoadingDialog();
				// Keeps the latest order number so pollRunnable and onInput can re-query with it.
				orderNo = response.get("orderNo");
				// A true result means checking has stopped; a non-empty reply then tells the user
				// to confirm at the counter or get a refund.
				if (checkPayResult(response)) {
					if (response.size() != 0) {
						showToastStr(TodayRegistrationActivity.this,
								"无法在线确认挂号结果,请到挂号收费窗口咨询确认或办理退款.", true);
					}
				}
			}

			@Override
			public void onResult(String url, String result) {
				dismissLoadingDialog();
				orderNo = result;
			}

		});
	}

	private int pollCount = 0;

	/**
	 * Returns false only when the reply is non-empty, pollCount is at most 4 and checkresult is
	 * "1"; it then schedules pollRunnable in 5 seconds. Each run adds one to pollCount, so checks
	 * at counts 0 to 4 can schedule up to five runs, and a reply seen at count 5 stops checking.
	 */
	private boolean checkPayResult(Map<String, String> response) {
		Log.w("salon", " 开始校验 respone" + response.size());
		if (response != null && response.size() != 0 && pollCount <= 4) {
			if (response.get("checkresult") == null) {
				Log.w("salon", " 停止校验 end");
				return true;
			} else {
				String result = response.get("checkresult").toString();
				if (!TextUtils.isEmpty(result)) {
					if (result.equals("1") ) {
						showCancelableLoading(this, false);
						mainHandler.postDelayed(pollRunnable, 5000);
						Log.w("salon", " 开始校验 start");
						return false;
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		} else {
			Log.w("salon", " 停止校验 end");
			return true;
		}
	}

	/**
	 * Runs once per scheduling and does not repost itself; a further run needs a new reply to
	 * reach checkPayResult. Alipay asks for the pay result, wxpay re-queries by orderNo.
	 */
	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			pollCount++;
			if (payWay == 2) {
				payManager.notifyPayResult();
			} else if (payWay == 3) {
				payManager.setPayTip(orderNo);
			}
			// Clears any pending copy once four runs have happened.
			if (pollCount >= 4) {
				mainHandler.removeCallbacks(pollRunnable);
			}
		}
	};

	/**
	 * Shared by fillOrderDetail, queryOrderDetail and openOrderDetail; the slot order is what
	 * TodayOrderDetailActivity reads.
	 */
	private String[] orderDetail;

	/**
	 * Requests the order by number through orderService.cancelOrder and reads the reply as order
	 * detail; the callback runs off the main thread, so opening the detail screen is posted with
	 * runOnUiThread.
	 */
	private void queryOrderDetail(String orderNo) {
		showLoadingDialog(this);
		orderService.cancelOrder(this, orderNo, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				dismissLoadingDialog();
				LogManager.logDebug(TAG, "订单详情失败");
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				dismissLoadingDialog();
				String responseStr = response.body().string();
				LogManager.logVerbose(TAG, " 请求获取订单详情成功 " + responseStr);

				// 请求网络成功，还应该判断status片段是否为0，来区分是否正常
				if (response.isSuccessful()
						&& JsonParseUtil.isStatusOk(responseStr)) {

					try {
						JSONObject json = new JSONObject(responseStr);

						// Besides isStatusOk, only a literal status "0" fills the array; any other
						// status leaves the screen as it is with no message.
						if (json.getString("status").equals("0")) {
							JSONObject data = json.optJSONObject("data");

							// optString gives an empty string for missing keys, whereas
							// fillOrderDetail leaves null in those slots.
							orderDetail[0] = data.optString("doctorRank");
							orderDetail[1] = data.optString("realName");
							orderDetail[2] = data.optString("doctorName");
							orderDetail[3] = data.optString("regTime");
							orderDetail[4] = data.optString("orderNo");
							orderDetail[5] = data.optString("reserveId");
							orderDetail[6] = data.optString("regDate");
							orderDetail[7] = data.optString("hospitalName");
							orderDetail[8] = data.optString("hospitalDeptName");
							orderDetail[9] = data.optString("queueNo");
							orderDetail[10] = data.optString("dotcorPhoto");
							orderDetail[11] = data.optString("doctorSpecialty");
							orderDetail[12] = data.optString("hospitalNotice");
							orderDetail[13] = data.optString("doctorNotice");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openOrderDetail();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// On an HTTP or status failure, the server's msg is toasted unless the offline
					// dialog already handled the reply.
					if (!showOfflineDialogIfNeeded(responseStr)) {
						JSONObject json = JsonParseUtil
								.parseJsonObject(responseStr);
						String message = json.optString("msg");
						showToastStr(TodayRegistrationActivity.this, message,
								true);
					}
				}
			}
		});
	}

	@Override
	public void onInput(String msg) {
		if (this != null) {
			if (msg.equals("SUCCESS")) {
				showLoadingDialog(this);
				payManager.setPayTip(orderNo);
			} else if (msg.equals("FAIL")) {
				dismissLoadingDialog();
				confirmButton.setEnabled(true);
				confirmButton.setText("重新支付");
				showToastStr(this, "支付失败", true);
			}
		}
	}

	/**
	 * Same slot layout as queryOrderDetail, read from the card payment's response map.
	 */
	private void fillOrderDetail(Map<String, String> response) {
		orderDetail[0] = response.get("doctorRank");
		orderDetail[1] = response.get("realName");
		orderDetail[2] = response.get("doctorName");
		orderDetail[3] = response.get("regTime");
		orderDetail[4] = response.get("orderNo");
		orderDetail[5] = response.get("reserveId");
		orderDetail[6] = response.get("regDate");
		orderDetail[7] = response.get("hospitalName");
		orderDetail[8] = response.get("hospitalDeptName");
		orderDetail[9] = response.get("queueNo");
		orderDetail[10] = response.get("dotcorPhoto");
		orderDetail[11] = response.get("doctorSpecialty");
		orderDetail[12] = response.get("hospitalNotice");
		orderDetail[13] = response.get("doctorNotice");
	}

	/**
	 * Fetches the patient card balance through cardService.bindCard; failures are ignored, so
	 * cardBalance stays 0.0 and any positive fee opens the recharge dialog on card payment.
	 */
	private void loadCardBalance() {
		cardService.bindCard(this, attendanceCard,
				hospitalCode, hospitalPkregId, cardType,
				new HttpHelper.HttpCallback() {
					
					@Override
					public void onResponse(Call call, final Response response) throws IOException {
						String responseStr = response.body().string();
						if (response.isSuccessful()
								&& JsonParseUtil
										.isStatusOk(responseStr)) {
							JSONObject json = JsonParseUtil
									.parseJsonObject(responseStr);
							JSONObject data = JsonParseUtil
									.parseJsonObject(json
											.optString("data"));
							final String enableBalance = data
									.optString("enablebalance");
							TodayRegistrationActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Skips empty values and the literal text "null".
											if (!TextUtils.isEmpty(enableBalance) && !enableBalance.equals("null") && !enableBalance.equals("")) {
												String balance = "\u00a5"
														+ enableBalance;
												// Values containing "0." are shown raw after the
												// yuan sign, e.g. "0.50" or "10.5"; others, e.g.
												// "120", go through formatMoney and money_rmb.
												if (!enableBalance.contains("0.")) {
													balance = String
															.format(getString(R.string.money_rmb),
																	CommonUtils
																			.formatMoney(enableBalance));
												}
												cardPriceView.setText(balance);
												// Stored for the balance check made when confirm is
												// pressed with card payment.
												cardBalance = Double
														.parseDouble(enableBalance);
											}
										}
									});
						}

					}
					
					@Override
					public void onFailure(Call call, IOException e) {
					}
				});
	}

	/**
	 * Removes the listener added in onCreate and releases the payment helper if it was created.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this != null) {
			CallbackDispatcher.getInstance().removeInputListener(this);
			if (payManager != null)
				payManager.release();
		}
	}
	
	/**
	 * Any button dismisses the dialog; only userout_btn_sure opens card recharge with family id,
	 * card number and card type, then closes this screen. Integer.parseInt requires cardType to be
	 * a numeric string.
	 */
	private void showBalanceDialog() {
		balanceDialog = DialogHelper.showTwoButtonDialog(this,
				R.string.patient_card_balance_dialog_title,
				R.string.patient_card_balance_dialog_hint, "去充值", true,
				new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						balanceDialog.dismiss();
						if (v.getId() == R.id.userout_btn_sure) {
							Intent intent = new Intent(
									TodayRegistrationActivity.this,
									PatientCardRechargeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("family_id", familyId);
							intent.putExtra("card_no", attendanceCard);
							intent.putExtra("card_type", Integer.parseInt(cardType));
							startActivity(intent);
							finish();
						}
					}
				});
		VdsAgent.showDialog(balanceDialog);
	}
	
}
