/*
 * Shows the balance of one patient card for the selected hospital, and leads on to recharging and
 * to the trade history. onCreate leaves at once if no hospital is selected; otherwise
 * requestBalance sends a single tagged request. onResponse parses the two balances and posts the
 * view updates to mainHandler. The intent extras (card number, family id, card type) are read on
 * demand each time and forwarded to the recharge and trade-record screens. When a recharge reports
 * RESULT_OK, the balance is fetched again and the change is passed back to this screen's caller on
 * exit.
 */
package com.jalvirix.ui.activity.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PatientCardBalanceActivity extends BaseActivity implements
		View.OnClickListener, HttpHelper.HttpCallback {

	private static final String TAG = "PatientCardBalanceActivity";

	public static final String EXTRA_FAMILY_ID = "extra_family_id";

	public static final String EXTRA_CARD_NO = "extra_card_no";

	/**
	 * Set once a recharge returns RESULT_OK, so the back button reports RESULT_OK to whoever
	 * opened this screen; otherwise the caller sees the default result.
	 */
	private boolean resultChanged;

	private TextView balanceText, allBalanceText;

	private TextView hospitalText, carNoText, ownerText;

	/**
	 * String card type sent to the balance request and parsed to an int for the recharge screen;
	 * initViews replaces the "-1" default with the "cardType" extra, even when that extra is
	 * absent.
	 */
	private String cardType = "-1";

	/**
	 * The request URL also serves as the tag: requests are stored and cancelled under it, and
	 * onResponse compares the response's request URL against it to recognise the balance reply.
	 */
	private static final String requestTag = ApiUrls.payInfoUrl;
	private static final int REQUEST_TRADE_RECORD = 1001;
	private static final int REQUEST_RECHARGE = 1002;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful recharge counts; results from the trade-record screen are ignored, so
		// the balance is not fetched again after visiting it.
		if (requestCode == REQUEST_RECHARGE && resultCode == RESULT_OK) {
			resultChanged = true;
			requestBalance();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected hospital, requestBalance could not read the hospital code, so the
		// screen closes before any layout is set.
		if (!checkHospitalSelected()) {
			finish();
		} else {
			setContentView(R.layout.activity_patientcard_balance);
			initViews();
			requestBalance();
		}
	}

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
		findViewById(R.id.tv_trade_record).setOnClickListener(this);

		balanceText = (TextView) findViewById(R.id.tv_balance);
		allBalanceText = (TextView) findViewById(R.id.tv_all_balance);

		hospitalText = (TextView) findViewById(R.id.tv_hospital);
		carNoText = (TextView) findViewById(R.id.tv_car_no);
		ownerText = (TextView) findViewById(R.id.tv_card_owner);

		cardType = getIntent().getStringExtra("cardType");
	}

	private String getCardNo() {
		String cardNo = getIntent().getStringExtra(EXTRA_CARD_NO);
		return TextUtils.isEmpty(cardNo) ? "" : cardNo;
	}

	private String getFamilyId() {
		return getIntent().getStringExtra(EXTRA_FAMILY_ID);
	}

	private FamilyMember getFamilyMember() {
		return CacheEntityDao.findCacheEntity(this, "familyid='"
				+ getFamilyId() + "'", null, false);
	}

	private void requestBalance() {
		showLoadingDialog(this);
		// Any balance call still in flight under the same tag is cancelled first, so a refresh
		// after recharging leaves only one outstanding reply to fill the views.
		cancelRequest(requestTag);
		BaseApi<MedicalApi> baseApi = new BaseApi<MedicalApi>();
		MedicalApi api = baseApi.resolveApi(BaseApi.ApiType.PATIENTCARD);
		String cardNo = getCardNo();
		Hospital hospital = HospitalHolder.getInstance().hospital;
		Call call = api.bindCard(this, cardNo, hospital.code,
				hospital.pkregHospitalId, cardType, this);
		putRequest(requestTag, call);
	}

	/**
	 * Returns exactly two strings, at index 0 the "enablebalance" and at index 1 the "allbalance"
	 * of the nested "data" object; optString gives "" for a missing key, so both entries are
	 * always present for the UI code to index.
	 */
	private List<String> parseBalance(String json) {
		JSONObject jsonObject = JsonParseUtil.parseJsonObject(json);
		String data = jsonObject.optString("data");
		JSONObject obj = JsonParseUtil.parseJsonObject(data);
		String enableBalance = obj.optString("enablebalance");
		String allBalance = obj.optString("allbalance");
		List<String> list = new ArrayList<String>();
		list.add(enableBalance);
		list.add(allBalance);
		return list;
	}

	@Override
	protected void onDestroy() {
		// Pending calls are cancelled before teardown so that no reply later tries to update views
		// of a destroyed activity.
		cancelAllRequests();
		super.onDestroy();
	}

	@Override
	public void onFailure(Call call, IOException ex) {
		dismissLoadingDialog();
		// A network failure only closes the loading dialog and logs; the user sees no message and
		// the balance fields keep their layout text.
		LogManager.logDebug(TAG, " onFailure : ");

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this,v);
		if (v.getId() == R.id.btn_back) {
			// Both branches finish; the flag only decides whether RESULT_OK is set first.
			if (resultChanged) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.btn_recharge) {
			Intent intent = new Intent(this, PatientCardRechargeActivity.class);
			// The family id arrives here as a string but the recharge screen reads it as an int,
			// hence the parse.
			intent.putExtra(PatientCardRechargeActivity.EXTRA_FAMILY_ID, Integer.parseInt(getFamilyId()));
			intent.putExtra(PatientCardRechargeActivity.EXTRA_CARD_NO, getCardNo());
			intent.putExtra(PatientCardRechargeActivity.EXTRA_CARD_TYPE, Integer.parseInt(cardType));
			startActivityForResult(intent, REQUEST_RECHARGE);
		} else if (v.getId() == R.id.tv_trade_record) {
			Intent intent = new Intent(this, TradeRecordsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_family_id",
					Integer.parseInt(getFamilyId()));
			intent.putExtra("extra_card_no", getCardNo());
			intent.putExtra("type", 1);
			intent.putExtra("extra_title",
					getString(R.string.trade_record));
			startActivityForResult(intent, REQUEST_TRADE_RECORD);
		}
	}

	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		dismissLoadingDialog();
		// The body can be read only once, so the string is kept and reused for logging, parsing
		// and the error message.
		String json = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + json);
		if(response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
					String tag = response.request().url().toString();
						if(TextUtils.equals(tag, requestTag)) {
							final List<String> list = parseBalance(json);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A balance of exactly "0" leaves the text from the layout in
									// place. Example: enablebalance "35.00" and allbalance "0" set
									// only the first view to "35.00".
									if (!list.get(0).equals("0"))
										balanceText.setText(list.get(0));
									if (!list.get(1).equals("0"))
										allBalanceText.setText(list.get(1));

									FamilyMember familyMember = getFamilyMember();
									ownerText
											.setText(familyMember == null ? "" : familyMember.name);
									hospitalText
											.setText(HospitalHolder.getInstance().hospital.name);
									carNoText.setText(getCardNo());
								}
							});
						}
				} else {
					// On failure an offline dialog takes precedence; otherwise the server's "msg"
					// is shown, and the generic balance-error toast appears only when there is no
					// msg and the reply belongs to the balance request.
					if(!showOfflineDialogIfNeeded(json)) {

						String message = "";
						JSONObject messageObject = JsonParseUtil.parseJsonObject(json);
						if(messageObject != null){
							message = messageObject.optString("msg");
						}
						if (TextUtils.isEmpty(message)) {
							if (TextUtils.equals(response.request().url().toString(), requestTag)) {
								showToastRes(PatientCardBalanceActivity.this,R.string.toast_balance_error, true);
							}
						} else {
							showToastStr(PatientCardBalanceActivity.this, message, true);
						}
					}
				}
	}
}
