/*
 * Shows a paged list of fee line items for one outpatient record, passed in by id through the
 * intent extras. onCreate builds the list with pulling disabled, shows the amount extra in the
 * header, and requests page 1 through MedicalApi with this activity as the HTTP callback. On
 * success, onResponse parses the "data" JSON array into InquiryOrderItem objects with Gson and
 * posts them to the main thread, where they are appended to the list the adapter shares with the
 * activity. On failure, pageIndex is rolled back. Each pull-up asks for the next page, and
 * onDestroy cancels any pending calls.
 */
package com.jalvirix.ui.activity.card;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 病人费用明细
 */

public class InquiryPatientDetailActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {
	private static final String TAG = "InquiryPatientDetailActivity";
	/**
	 * Key used by loadOrders to cancel the earlier call stored under it before storing the new
	 * one, so a pull during an in-flight request replaces that request.
	 */
	private static final String REQUEST_TAG = ApiUrls.outpatientBodiesListUrl;// 费用明细列表

	/**
	 * Sent with pageIndex on every request; each returned page is appended to what is already
	 * shown, never swapped in.
	 */
	private static final int PAGE_SIZE = 5;
	private PullToRefreshListView listView;
	private InquiryPatientAdapter adapter;
	/**
	 * One-based page number, raised before each pull-up request and lowered again on failure, so a
	 * failed page is requested again on the next pull.
	 */
	private int pageIndex = 1;// 页码
	/**
	 * The same list instance is handed to the adapter in initViews, so addItems grows this field
	 * too.
	 */
	private List<InquiryOrderItem> orders = new ArrayList();
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_OUTPATIENT_ID = "extra_outpatient_id";
	public static final String EXTRA_AMOUNT = "amount";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquriy_patient_detail);
		initViews();
		// The dialog is dismissed in onResponse or onFailure.
		showLoadingDialog(this);
		loadOrders();
	}

	/**
	 * A missing or empty extra becomes "", so the request is built with an empty id instead of
	 * null.
	 */
	private String getOutpatientId(){
		String mExtra = getIntent().getStringExtra(EXTRA_OUTPATIENT_ID);
		return TextUtils.isEmpty(mExtra) ? "":mExtra;
	}

	private String getAmount() {
		String mExtra = getIntent().getStringExtra(EXTRA_AMOUNT);
		return TextUtils.isEmpty(mExtra) ? "":mExtra;
	}

	private void initViews(){
		listView = (PullToRefreshListView) findViewById(R.id.list);
		ListView mlistView = listView.getRefreshableView();
		mlistView.setDivider(null);
		adapter = new InquiryPatientAdapter(this,orders);
		mlistView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// Pulling stays off until a page arrives successfully; finishRefresh then turns on
		// PULL_FROM_END, so only loading more at the bottom is offered and pull-down does nothing.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		((TextView)findViewById(R.id.tv_status)).setText(getAmount());
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	private void loadOrders() {
		cancelRequest(REQUEST_TAG);

		BaseApi api = new BaseApi();
		MedicalApi nyApi = (MedicalApi) api.resolveApi(BaseApi.ApiType.PATIENTCARD);
		// The activity is passed both as the context and as the HttpCallback that receives
		// onResponse or onFailure.
		Call call = nyApi.queryOutpatientBills(this, getOutpatientId(), pageIndex, PAGE_SIZE, this);
		putRequest(REQUEST_TAG, call);
	}

	/**
	 * Network callbacks may run off the main thread, so list changes are posted through mainHandler.
	 */
	private void showOrders(List<InquiryOrderItem> orders) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				finishRefresh();
				appendOrders(orders);
			}
		});
	}

	/**
	 * Called only on the success path, so loading more at the bottom becomes possible only after a
	 * page has arrived.
	 */
	private void finishRefresh() {
		if (listView != null) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			listView.onRefreshComplete();
		}
	}

	/**
	 * Failure path: ends the spinner but leaves the mode unchanged, so if page 1 failed, pulling
	 * stays disabled.
	 */
	private void stopRefreshing() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listView != null) {
					listView.onRefreshComplete();
				}
			}
		});
	}

	private void appendOrders(List<InquiryOrderItem> orders) {
		adapter.addItems(orders);
	}

	/**
	 * A missing "data" key gives "" from optString, and Gson returns null for empty input. That
	 * null is turned into an empty list, so appendOrders adds nothing.
	 */
	private List<InquiryOrderItem> extractOrders(String responseJson) {
		JSONObject obj = JsonParseUtil.parseJsonObject(responseJson);
		String data = obj.optString("data");

		List<InquiryOrderItem> temp = parseOrders(data);
		if (temp == null) {
			return new ArrayList<>();
		}
		return temp;
	}

	private List<InquiryOrderItem> parseOrders(String data) {
		Gson gson = new Gson();
		// The anonymous TypeToken keeps the generic element type, so Gson builds InquiryOrderItem
		// objects rather than maps.
		List<InquiryOrderItem> orders = gson.fromJson(data, new TypeToken<ArrayList<InquiryOrderItem>>() {
		}.getType());
		return orders;
	}


	public static class InquiryOrderItem {
		@SerializedName("id")
		public int orderId;
		@SerializedName("uid")
		public String userId;
		@SerializedName("bsClientId")
		public String clientId;
		@SerializedName("pkOutPatient")
		public String outpatientId;
		@SerializedName("riid")
		public String registrationId;
		@SerializedName("pkRegistrationSyncConfig")
		public String registrationSyncConfig;
		@SerializedName("pkRegHospital")
		public String regHospital;
		@SerializedName("bsPatientName")
		public String patientName;
		@SerializedName("bsCardNo")
		public String cardNo;
		@SerializedName("bsItemId")
		public String itemId;
		@SerializedName("bsItemName")
		public String itemName;
		@SerializedName("bsItemSpec")
		public String itemSpec;
		@SerializedName("bsUnit")
		public String unit;
		@SerializedName("bsItemPrice")
		public String itemPrice;
		@SerializedName("bsQuantity")
		public String quantity;
		@SerializedName("bsRepetition")
		public String repetition;
		@SerializedName("bsClassRecept")
		public String classRecipe;
		@SerializedName("bsAmount")
		public String amount;
		@SerializedName("bsPerformedName")
		public String performedName;
		@SerializedName("bsState")
		public String state;
		@SerializedName("bsCreateTime")
		public String createTime;
		@SerializedName("bsModifiedTime")
		public String modifiedTime;
		@SerializedName("new")
		public boolean isNew;

	}



	/**
	 * Inner adapter that reads the list it was given, which is the activity's orders field.
	 */
	class InquiryPatientAdapter extends BaseAdapter {
		List<InquiryOrderItem> orders;

		public InquiryPatientAdapter(Context c, List<InquiryOrderItem> orders) {
			this.orders = orders;
			layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			success = c.getString(R.string.success);
			failuer = c.getString(R.string.failuer);
		}

		LayoutInflater layoutInflater;
		String success;
		String failuer;

		/**
		 * Mutates the shared list and notifies the ListView. It must run on the main thread, which
		 * showOrders ensures by posting.
		 */
		public void addItems(List<InquiryOrderItem> data) {
			orders.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The server id of the row serves as the row id.
			return orders.get(position).orderId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InquiryPatientViewHolder holder;
			InquiryOrderItem order = orders.get(position);
			if (convertView == null) {
				// Views are looked up once per inflated row and the holder is stored as its tag,
				// so recycled rows skip findViewById.
				convertView = layoutInflater.inflate(R.layout.item_inquiry_patient_order_detail, null);
				holder = new InquiryPatientViewHolder();
				holder.unit = (TextView) convertView.findViewById(R.id.tv_unit);
				holder.standard = (TextView) convertView.findViewById(R.id.tv_standard);
				holder.projectName = (TextView) convertView.findViewById(R.id.tv_projectName);
				holder.department = (TextView) convertView.findViewById(R.id.tv_department);
				holder.price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.status = (TextView) convertView.findViewById(R.id.tv_status);
				holder.payNum = (TextView) convertView.findViewById(R.id.tv_pay_num);
				holder.amountView = (TextView) convertView.findViewById(R.id.tv_amount);
				convertView.setTag(holder);
			} else {
				holder = (InquiryPatientViewHolder) convertView.getTag();
			}

			// Null fields are written as "" so a recycled row never keeps the previous row's text.
			holder.projectName.setText(order.itemName == null ? "" : order.itemName);
			holder.department.setText(order.performedName == null ? "" : order.performedName);
			holder.unit.setText(order.unit == null ? "" : order.unit);
			holder.standard.setText(order.itemSpec == null ? "" : order.itemSpec);//bsItemSpec
			holder.price.setText(order.itemPrice == null ? "" : order.itemPrice);
			//bsQuantity  bsRepetition   bsAmount
			holder.status.setText(order.quantity == null ? "" : order.quantity);
			holder.payNum.setText(order.repetition == null ? "" : order.repetition);
			holder.amountView.setText(order.amount == null ? "" : order.amount);
			return convertView;
		}

		class InquiryPatientViewHolder {
			TextView unit;
			TextView standard;
			TextView projectName;
			TextView department;
			TextView price;
			TextView status;
			TextView payNum;
			TextView amountView;
		}

	}


	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);

		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending calls are cancelled before the activity is torn down, so their callbacks no
		// longer reach this screen.
		cancelAllRequests();
		super.onDestroy();
	}

	@Override
	public void onFailure(Call call, IOException e) {
		LogManager.logDebug(TAG, " onFailure : " + call.request().url().toString() + " msg : " + e.getMessage());
		dismissLoadingDialog();
		// Undoes the increment from onPullUpToRefresh so the same page is retried. The guard keeps
		// the first page at 1.
		if (pageIndex > 1) {
			pageIndex--;
		}
		stopRefreshing();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		dismissLoadingDialog();

		// The body is read once and before the status checks, so error responses can still be
		// searched for a msg.
		String responseJson = response.body().string();

		LogManager.logDebug(TAG, " onResponse : " + responseJson);

		// Both the HTTP status and the status inside the JSON must be OK before rows are parsed.
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseJson)) {
			List<InquiryOrderItem> orders = extractOrders(responseJson);
			showOrders(orders);
		} else {
			if (pageIndex > 1) {
				pageIndex--;
			}
			stopRefreshing();
			// When the offline dialog is shown, no toast appears; otherwise the server's msg is
			// toasted only if it is non-empty.
			boolean gotError = showOfflineDialogIfNeeded(responseJson);
			if (!gotError) {
				JSONObject obj = JsonParseUtil.parseJsonObject(responseJson);
				String msg = "";
				if (obj != null) {
					msg = obj.optString("msg");
				}
				if (!TextUtils.isEmpty(msg)) {
					showToastStr(this, msg, true);
				}
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Raised before loading so loadOrders sends the next number; after page 1, a pull asks for
		// page 2 with 5 rows.
		pageIndex++;
		loadOrders();
	}
}
