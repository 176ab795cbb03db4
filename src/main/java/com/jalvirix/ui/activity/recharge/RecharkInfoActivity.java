/*
 * Loads and shows the details of one recharge order, whose number arrives as the "bsOrderNo"
 * extra, from the patient-card API for the selected hospital. onResponse maps the JSON "data"
 * object onto RechargeInfo with Gson. showInfo then fills the text views on the main thread.
 * Failures show a toast, or the offline dialog, and leave the fields empty.
 */
package com.jalvirix.ui.activity.recharge;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 充值记录详情
 * 
 */
public class RecharkInfoActivity extends BaseActivity implements
		HttpHelper.HttpCallback {
	private static final String TAG = "RecharkInfoActivity";
	/** @Fields REQUEST_TAG : 异步请求HTTP标识 */
	private static final String REQUEST_TAG = ApiUrls.getRechargeDetailUrl;
	/** @Fields amountView : 充值金额 */
	private TextView amountView;
	/** @Fields hospitalView : 所属医院 */
	private TextView hospitalView;
	/** @Fields nameView : 充值卡所有人 */
	private TextView nameView;
	/** @Fields cardView : 充值卡卡号 */
	private TextView cardView;
	/** @Fields statusView : 充值状态 */
	private TextView statusView;
	/** @Fields timeView : 充值时间 */
	private TextView timeView;
	/** @Fields orderView : 电子订单 */
	private TextView orderView;
	/** @Fields wayView : 充值方式 */
	private TextView wayView;
	/** @Fields orderNo : 电子订单号 */
	private String orderNo;
	/** @Fields info : 充值记录 */
	private RechargeInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected hospital, loadInfo could not read pkregHospitalId, so the screen
		// closes before any layout is set.
		if (!checkHospitalSelected()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_rechargeinfo);

		initViews();

		// Must come before loadInfo because the order number is a request parameter.
		readOrderNo();

		showLoadingDialog(this);
		loadInfo();
		CommonUtils.bindBackButton(this);
	}

	/**
	 * @Title: initViews 初始化主要视图
	 */
	public void initViews() {

		amountView = (TextView) findViewById(R.id.tv_amount);
		hospitalView = (TextView) findViewById(R.id.tv_hospital);
		nameView = (TextView) findViewById(R.id.tv_name);
		cardView = (TextView) findViewById(R.id.tv_card_num);
		statusView = (TextView) findViewById(R.id.tv_status);
		timeView = (TextView) findViewById(R.id.tv_time);
		orderView = (TextView) findViewById(R.id.tv_trade_order);
		wayView = (TextView) findViewById(R.id.tv_recharge_way);
	}

	/**
	 * @Title: readOrderNo 从Intent传递数据中获取订单号
	 */
	public void readOrderNo() {
		orderNo = getIntent().getStringExtra("bsOrderNo");
	}

	/**
	 * @Title: loadInfo 加载充值详情
	 */
	public void loadInfo() {
		// Cancels any earlier detail call stored under the same tag before a new one is stored.
		cancelRequest(REQUEST_TAG);

		Call call = new BaseApi<MedicalApi>()
				.resolveApi(BaseApi.ApiType.PATIENTCARD).queryRechargeDetail(this,
						HospitalHolder.getInstance()
								.hospital.pkregHospitalId,
						orderNo,
						this);
		putRequest(REQUEST_TAG, call);
	}

	/**
	 * @Title: showInfo 显示充值详情
	 */
	public void showInfo() {
		// Posted to mainHandler because onResponse may run off the UI thread; a null info leaves
		// every field untouched.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (info != null) {
					amountView.setText("¥ " + info.amount);
					hospitalView.setText(info.hospitalName);
					nameView.setText(info.ownerName);
					cardView.setText(info.cardNo);
					// Concatenating with "" turns a null field into the string "null", so the
					// equals checks below cannot throw; a missing bsState matches neither case.
					String state = info.state + "";
					String payType = info.payType + "";

					// "1" shows success; "2" shows failure in red; other values leave the status
					// view unchanged.
					if (state.equals("1")) {
						statusView.setText(getString(R.string.success));
					} else if (state.equals("2")) {
						statusView.setText(getString(R.string.failuer));
						statusView.setTextColor(Color.RED);
					}
					timeView.setText(info.lastTime);
					orderView.setText(info.orderNo);

					// These codes line up with the pay screen's channels: 2 is Alipay and 3 is
					// WeChat; other values leave the view blank.
					if (payType.equals("2")) {
						wayView.setText(getString(R.string.alipay));
					} else if (payType.equals("3")) {
						wayView.setText(getString(R.string.wechat));
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final Call call, final IOException e) {
		dismissLoadingDialog();
		ToastUtils
				.showToastText(this, "获取充值详情失败", Toast.LENGTH_SHORT);
	}

	@Override
	public void onResponse(final Call call, final Response response)
			throws IOException {
		dismissLoadingDialog();
		final String json = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + json);
		// Parses only when both HTTP success and the JSON status check pass; otherwise the offline
		// dialog or the server's "msg" toast is shown.
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
			info = parseInfo(json);
			showInfo();
		} else if (!showOfflineDialogIfNeeded(json)) {
			JSONObject obj = JsonParseUtil.parseJsonObject(json);
			ToastUtils.showToastText(this, obj != null ? obj.optString("msg") : "", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * @Title: parseInfo 解析详情
	 */
	/**
	 * @param json
	 *            服务器返回
	 * @return RechargeInfo 返回类型
	 */
	public RechargeInfo parseInfo(final String json) {
		// Returns null when status is not "0"; otherwise Gson maps the "data" string onto
		// RechargeInfo's bs-prefixed keys.
		RechargeInfo rechargeInfo = new RechargeInfo();
		JSONObject jsonObject = JsonParseUtil.parseJsonObject(json);
		String status = jsonObject.optString("status");
		if (status.equals("0")) {
			String jsonStr = jsonObject.optString("data");
			Gson gson = new Gson();
			rechargeInfo = gson.fromJson(jsonStr, RechargeInfo.class);
			return rechargeInfo;
		} else {
			rechargeInfo = null;
		}
		return rechargeInfo;
	}

	static class RechargeInfo {
		/** @Fields ownerName : 持卡人姓名 */
		@SerializedName("bsOwnerName")
		String ownerName;
		/** @Fields cardNo : 就诊卡号 */
		@SerializedName("bsMedicalCard")
		String cardNo;
		/** @Fields hospitalName : 充值医院名称 */
		@SerializedName("bsHospitalName")
		String hospitalName;
		/** @Fields amount : 充值金额 */
		@SerializedName("bsAmount")
		String amount;
		/** @Fields orderNo : 订单号 */
		@SerializedName("bsOrderNo")
		String orderNo;
		/** @Fields state : 充值状态 1:成功 2:失败 */
		@SerializedName("bsState")
		String state;
		/** @Fields payType : 充值支付方式 */
		@SerializedName("bsPayType")
		String payType;
		/** @Fields lastTime : 充值时间 */
		@SerializedName("bsLastTime")
		String lastTime;
		/** @Fields bizType : 充值业务 */
		@SerializedName("bsBizType")
		String bizType;
	}
}
