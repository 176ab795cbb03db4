/*
 * Shows the details of one outpatient payment and a choice of pay method. Header text comes from
 * intent extras and from a cached FamilyMember found by the "fid" extra. onCreate then requests
 * the cost breakdown through RegistrationApi2 and registers with CallbackDispatcher to receive
 * payment result strings. onResponse splits the first element of "data" into the "detailslist" and
 * "noprintlist" arrays, each shown in its own ListView through CostDetailAdapter on the main
 * thread. Payment outcomes arrive through onInput and the PayRequestHelper callbacks, which open
 * OutpatientTradeRecordDetailActivity and finish; onDestroy cancels requests and unregisters the
 * listener.
 */
package com.jalvirix.ui.activity.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PayRequestHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缴费详情
 */
public class OutpatientCostDetailPayActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnInputListener, HttpHelper.HttpCallback, PayRequestHelper.Callback {
	private static final String TAG = "OutpatientCostDetailPayActivity";
	private ListView detailList;
	private ListView noteList;
	private CostDetailAdapter detailAdapter;
	private CostDetailAdapter noteAdapter;
	private TextView payButton;
	private TextView payTitleView;
	private ImageView wxpayIcon;
	private ImageView alipayIcon;
	/**
	 * Set by onAlipayInfo for the WeChat order URL or by onPayResult, and read by onInput when a
	 * "SUCCESS" result starts the order check.
	 */
	private String orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outpatient_pay_detail);

		initViews();
		requestPayment();
		registerListener();
	}

	// Extras begin

	private int getCardType() {
		// Defaults to 1 when the extra is absent.
		return getIntent().getIntExtra("card_type", 1);
	}

	private String getCardNo() {
		return getIntent().getStringExtra("card_no");
	}

	private FamilyMember queryFamily() {
		// Builds the cache where-clause from the "fid" extra, which is -1 when absent. Each call
		// queries the cache again; initViews, requestPayment and openTradeRecordDetail each call
		// it.
		String condition = "familyid='" + getIntent().getIntExtra("fid", -1) + "'";
		FamilyMember family = CacheEntityDao.findCacheEntity(this, condition, null, false);
		return family;
	}

	public String getDoctor() {
		return getIntent().getStringExtra("doctor");
	}

	public String getItemName(){
		return getIntent().getStringExtra("item_name");
	}

	public String getOrderId(){
		return getIntent().getStringExtra("order_id");
	}

	public String getPayId(){
		return getIntent().getStringExtra("pay_id");
	}

	public String getHospital(){
		return getIntent().getStringExtra("hospital");
	}

	public String getDepartment(){
		return getIntent().getStringExtra("department");
	}

	public String getTime(){
		return getIntent().getStringExtra("time");
	}

	public double getAmount(){
		// Defaults to 0 when the extra is absent.
		return getIntent().getDoubleExtra("amount",0);
	}
	/**
	 * Defaults to true; false hides layout_pay through setPayVisible.
	 */
	public boolean isVisible(){
		return getIntent().getBooleanExtra("visible",true);
	}

	private void initViews() {

		TextView hospitalView = (TextView) findViewById(R.id.tv_hospital);
		TextView doctorView = (TextView) findViewById(R.id.tv_doctorName);
		TextView departmentView = (TextView) findViewById(R.id.tv_doctor_depart);
		TextView nameView = (TextView) findViewById(R.id.tv_name);
		TextView dateView = (TextView) findViewById(R.id.tv_date);
		TextView timeView = (TextView) findViewById(R.id.tv_time);
		TextView feeView = (TextView) findViewById(R.id.tv_fee);
		TextView itemView = (TextView) findViewById(R.id.tv_item);
		TextView orderNumberView = (TextView) findViewById(R.id.tv_order_no);

		hospitalView.setText(getHospital());
		doctorView.setText(getDoctor());
		departmentView.setText(getDepartment());
		nameView.setText(queryFamily().name);
		dateView.setText(getTime());
		timeView.setText(getTime());
		feeView.setText(String.valueOf(getAmount()));
		// The amount is formatted through the R.string.rmb template, which is what remains shown.
		feeView.setText(getString(R.string.rmb, getAmount()));
		itemView.setText(getItemName());
		orderNumberView.setText(getOrderId());

		findViewById(R.id.backBtn).setOnClickListener(this);


		TextView allFeeView = (TextView) findViewById(R.id.tv_amount);
		allFeeView.setText(getString(R.string.rmb, getAmount()));

		detailList = (ListView) findViewById(R.id.list_view);
		detailList.setOnItemClickListener(this);

		noteList = (ListView) findViewById(R.id.list_view_note);
		noteList.setOnItemClickListener(this);
		TextView allFeeView2 = (TextView) findViewById(R.id.tv_all_fee);
		allFeeView2.setText(getString(R.string.rmb, getAmount()));
		alipayIcon = (ImageView) findViewById(R.id.img_selected);
		wxpayIcon = (ImageView) findViewById(R.id.img_selected_2);
		payButton = (TextView) findViewById(R.id.btn_pay);

		payButton.setOnClickListener(this);

		findViewById(R.id.layout_alipay).setOnClickListener(this);
		findViewById(R.id.layout_wxpay).setOnClickListener(this);

		setPayVisible(isVisible());
	}

	private void setPayVisible(boolean visibile) {
		findViewById(R.id.layout_pay).setVisibility(visibile ? View.VISIBLE : View.GONE);
	}

	/**
	 * Key for cancelRequest and putRequest, so a repeated requestPayment replaces its earlier
	 * call.
	 */
	private static final String REQUEST_TAG = ApiUrls.pendingPayDetailUrl;// 费用明细列表

	private void requestPayment() {
		// The family id comes from the cached member and the department id is fixed at "0". The
		// hospital code stays "" when HospitalHolder has no hospital.
		String id = String.valueOf(queryFamily().familyId);
		String payId = getPayId();
		String depId = "0";
		BaseApi api = new BaseApi();
		RegistrationApi2 rApi = (RegistrationApi2) api.resolveApi(BaseApi.ApiType.REGISTRATION);
		Hospital hospital = HospitalHolder.getInstance().hospital;
		String hcode = "";
		if (hospital != null) {
			hcode = hospital.code;
		}

		cancelRequest(REQUEST_TAG);
		// The activity is both context and callback, so the result lands in onResponse or
		// onFailure.
		Call call = rApi.loadDoctorDetail(this, id, payId, depId, hcode, this);
		putRequest(REQUEST_TAG, call);
	}

	private void startPay() {
	}

	private void openTradeRecordDetail() {
		// Rounds the amount half-up to two decimals before passing it on; for example, 12.346
		// becomes 12.35.
		double totalFee = new BigDecimal(getAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		Intent in = new Intent(this, OutpatientTradeRecordDetailActivity.class);
		in.putExtra("fid", queryFamily());
		in.putExtra("card_num", getCardNo());
		in.putExtra("card_type", getCardType());
		in.putExtra("pay_id",getPayId());
		in.putExtra("doctor",getDoctor());
		in.putExtra("item_name",getItemName());
		in.putExtra("order_id",getOrderId());
		in.putExtra("hospital",getHospital());
		in.putExtra("department",getDepartment());
		in.putExtra("time",getTime());
		in.putExtra("amount",totalFee);
		startActivity(in);
	}

	/**
	 * Each JSON object becomes a CostItem by copying the lowercase keys; optString yields "" for
	 * any missing key.
	 */
	private List<CostItem> parseCostItems(JSONArray array) {
		JSONObject obj;
		List<CostItem> costItems = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			CostItem costItem = new CostItem();
			costItem.itemName = obj.optString("itemname");
			costItem.amount = obj.optString("amount");
			costItem.quantity = obj.optString("quantity");
			costItem.itemPrice = obj.optString("itemprice");
			costItem.unit = obj.optString("unit");
			costItems.add(costItem);
		}
		return costItems;
	}

	/**
	 * One cost row, with every value kept as the server's string.
	 */
	public static class CostItem {
		String itemName;
		String amount;   //费用
		String quantity;   //数量
		String itemPrice;   //单价
		String unit;    //单位
	}


	/**
	 * Returns -1 when the pay-way layout is hidden, which onClick turns into a toast. Otherwise
	 * the code comes from which check icon is visible: 2 for the Alipay icon, 3 for the WeChat
	 * icon, and 4 when neither is visible.
	 */
	private int getSelectedPayWay() {
		if(findViewById(R.id.layout_pay_way).getVisibility() != View.VISIBLE){
			return -1;
		}
		int payWay;
		if (alipayIcon.getVisibility() == View.VISIBLE) {
			payWay = 2;
		} else if (wxpayIcon.getVisibility() == View.VISIBLE) {
			payWay = 3;
		} else {
			payWay = 4;
		}
		return payWay;
	}

	// 0: Alipay, 1: WeChat
	private void selectPayWay(int way) {
		// Shows exactly one check icon, so getSelectedPayWay can read the choice back from
		// visibility; values other than 0 and 1 change nothing.
		if (way == 0) {
			alipayIcon.setVisibility(View.VISIBLE);
			wxpayIcon.setVisibility(View.INVISIBLE);
		} else if (way == 1) {
			wxpayIcon.setVisibility(View.VISIBLE);
			alipayIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void showDetailList(final List<CostItem> items) {
		// Posted because onResponse runs as a network callback. The first call creates and
		// attaches the adapter, later calls replace its contents, and both scroll back to the top.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (detailAdapter == null) {
					detailAdapter = new CostDetailAdapter(items, OutpatientCostDetailPayActivity.this);
					detailList.setAdapter(detailAdapter);
				} else {
					detailAdapter.updateItems(items);
				}
				ListViewUtils.resetScrollPosition(detailList, 0, 0);
			}
		});
	}

	private void showNoteList(final List<CostItem> items) {
		// The same create-or-update steps as showDetailList, applied to the note list and its own
		// adapter.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (noteAdapter == null) {
					noteAdapter = new CostDetailAdapter(items, OutpatientCostDetailPayActivity.this);
					noteList.setAdapter(noteAdapter);
				} else {
					noteAdapter.updateItems(items);
				}
				ListViewUtils.resetScrollPosition(noteList, 0, 0);
			}
		});
	}

	private void registerListener() {
		// Must be matched by unregisterListener, which onDestroy calls, so the dispatcher stops
		// delivering input to a finished activity.
		CallbackDispatcher.getInstance().addInputListener(this);
	}

	private void unregisterListener() {
		CallbackDispatcher.getInstance().removeInputListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAllRequests();
		unregisterListener();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);

		if (v.getId() == R.id.backBtn) {
			finish();
			return;
		}

		if (v.getId() == R.id.btn_pay) {
			int payWay = getSelectedPayWay();
			// No pay method can be chosen while the layout is hidden, so the user is only told to
			// pick one.
			if (payWay == -1) {
				showToastRes(this, R.string.pay_choose_way_tip, true);
			} else {
				showCancelableLoading(this, false);
				startPay();
			}
			return;
		}

		if (v.getId() == R.id.layout_alipay) {
			selectPayWay(0);
			return;
		}

		if (v.getId() == R.id.layout_wxpay) {
			selectPayWay(1);
			return;
		}
	}

	// Input Listener
	@Override
	public void onInput(String content) {
		// "SUCCESS" starts an order check with the stored orderNo and "FAIL" clears the loading
		// dialog with a toast; any other string is ignored.
		if (content.equals("SUCCESS")) {
			new PayRequestHelper(this, this, 3).checkPayOrder(orderNo, 1);
		} else if (content.equals("FAIL")) {
			dismissLoadingDialog();
			showToastRes(this, R.string.toast_pay_fail, true);
		}
	}

	@Override
	public void onPaid(String status) {
		showCancelableLoading(this, false);
	}

	@Override
	public void onAlipayInfo(String url, Map<String, String> info) {
		// A verify URL means the payment check finished: open the record, return RESULT_OK and
		// close. The WeChat order URL only stores orderNo for the later check.
		if (url.contains(PayRequestHelper.URL_VERIFY_WECHAT) || url.contains(PayRequestHelper.URL_VERIFY_ALIPAY)) {
			dismissLoadingDialog();
			openTradeRecordDetail();
			setResult(Activity.RESULT_OK);
			finish();
		} else if (url.contains(PayRequestHelper.URL_ORDER_WECHAT)) {
			orderNo = info.get("orderNo");
		}
	}

	@Override
	public void onPayResult(String url, Map<String, String> info, String response) {
		// If the offline dialog is shown, the screen stays open; otherwise the record opens and
		// the result is RESULT_CANCELED.
		dismissLoadingDialog();
		boolean gotError = showOfflineDialogIfNeeded(response);
		if (!gotError) {
			orderNo = info.get("orderNo");
			openTradeRecordDetail();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onError(String error) {
		dismissLoadingDialog();
		// Any PayRequestHelper error closes the screen with RESULT_CANCELED after a network toast.
		showToastRes(this, R.string.network_error, true);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onFailure(Call call, IOException e) {
		// A transport failure is only logged, so both lists stay empty.
		dismissLoadingDialog();
		LogManager.logError(TAG, "error : " + e.getMessage());
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		dismissLoadingDialog();

		String responseJson = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + responseJson);
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseJson)) {
			JSONObject object = JsonParseUtil.parseJsonObject(responseJson);
			// Only the first element of "data" is read; an empty array leaves both lists as they
			// were.
			JSONArray array = object.optJSONArray("data");
			if (array.length() != 0) {
				JSONObject detailObj = array.optJSONObject(0);
				List<CostItem> detailItems = parseCostItems(detailObj.optJSONArray("detailslist"));
				List<CostItem> noteItems = parseCostItems(detailObj.optJSONArray("noprintlist"));

				showDetailList(detailItems);
				showNoteList(noteItems);
			}
		} else {
			// Unless the offline dialog is shown, the server's msg is toasted, even when it is "".
			boolean gotError = showOfflineDialogIfNeeded(responseJson);
			if (!gotError) {
				JSONObject obj = JsonParseUtil.parseJsonObject(responseJson);
				String msg = "";
				if (obj != null) {
					msg = obj.optString("msg");
				}
				showToastStr(this, msg, true);
			}
		}
	}

	/**
	 * The holders of the last tapped row in each list; findViewWithTag uses them to find that
	 * row's view again.
	 */
	private CostDetailAdapter.CostDetailViewHolder selectedDetailTag;
	private CostDetailAdapter.CostDetailViewHolder selectedNoteTag;

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);

		// Picks the previous selection from the list that received the tap, based on the parent's
		// id.
		CostDetailAdapter.CostDetailViewHolder tag = selectedDetailTag;
		if (parent.getId() != R.id.list_view) {
			tag = selectedNoteTag;
		}
		if (tag != null) {
			View v = parent.findViewWithTag(tag);
			if (v != null) {
				((TextView) v.findViewById(R.id.tv_fee)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_default, 0);
				View child = v.findViewById(R.id.layout_child);
				if (child != null) {
					if (child.getVisibility() != View.GONE) {
						child.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// Records the tapped row as the new selection for its list and shows its layout_child.
		final CostDetailAdapter.CostDetailViewHolder v = (CostDetailAdapter.CostDetailViewHolder) view.getTag();
		if (parent.getId() == R.id.list_view) {
			selectedDetailTag = v;
		} else {
			selectedNoteTag = v;
		}
		view.findViewById(R.id.layout_child).setVisibility(View.VISIBLE);
		ListViewUtils.resetScrollPosition(detailList, 0, 0);
	}

	/**
	 * Static adapter used by both lists; it keeps the list passed to it and edits that list in
	 * place.
	 */
	public static class CostDetailAdapter extends BaseAdapter {
		List<CostItem> items;
		LayoutInflater inflater;
		Context context;

		public CostDetailAdapter(List<CostItem> items, Context context) {
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		/**
		 * Null is ignored; otherwise the held list is cleared and refilled, so the caller's first
		 * list instance is the one that changes.
		 */
		public void updateItems(List<CostItem> items) {
			if (items != null) {
				this.items.clear();
				this.items.addAll(items);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since CostItem has no id of its own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CostDetailViewHolder hd;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_detail, null);
				hd = new CostDetailViewHolder();
				hd.itemNameView = (TextView) convertView.findViewById(R.id.tv_item_name);
				hd.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
				hd.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				hd.quantityView = (TextView) convertView.findViewById(R.id.tv_quantity);
				hd.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
				hd.priceView = (TextView) convertView.findViewById(R.id.tv_price);
				convertView.setTag(hd);
			} else {
				hd = (CostDetailViewHolder) convertView.getTag();
			}
			CostItem item = items.get(position);
			// The item name is bound to both tv_item_name and tv_name.
			hd.itemNameView.setText(item.itemName);
			hd.feeView.setText(item.amount);
			hd.nameView.setText(item.itemName);
			hd.quantityView.setText(item.quantity);
			hd.unitView.setText(item.unit);
			hd.priceView.setText(item.itemPrice);
			return convertView;
		}


		class CostDetailViewHolder {
			TextView itemNameView;
			TextView feeView;  //费用
			TextView nameView;
			TextView quantityView;   //数量
			TextView unitView;   //单位
			TextView priceView; //单价

		}
	}
}
