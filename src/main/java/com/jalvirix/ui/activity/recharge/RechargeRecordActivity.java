/*
 * Lists recharge records for the card number in the intent, PAGE_SIZE at a time, from the
 * patient-card API for the selected hospital. Pulling down resets pageIndex to 1 and rebuilds the
 * adapter on currentRecords. Pulling up increments pageIndex and appends the new page, via
 * pendingRecords, to the list the adapter shares. The HTTP callbacks parse the result and post all
 * view changes to mainHandler. On failure, a page number above 1 is rolled back so the next
 * pull-up asks for the same page again. Tapping a row opens RecharkInfoActivity for that record's
 * order number.
 */
package com.jalvirix.ui.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值查询<br>
 * 
 */
public class RechargeRecordActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2,
		HttpHelper.HttpCallback {
	private static final String TAG = "RechargeRecordActivity";
	/**
	 * @Fields PAGE_SIZE : 充值记录列表返回记录条数
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * @Fields REQUEST_TAG : 异步请求标识
	 */
	private static final String REQUEST_TAG = ApiUrls.getRechargeListUrl;
	/** @Fields refreshList : 充值记录列表 */
	private PullToRefreshListView refreshList;
	/** @Fields listView : refreshList.getRefreshableView() */
	private ListView listView;
	/**
	 * @Fields records : 充值记录数据源
	 */
	private List<RechargeRecord> records;
	/**
	 * @Fields pendingRecords : 充值记录数据源 declared for load chase data when pull up
	 *         refresh list view
	 */
	private List<RechargeRecord> pendingRecords;
	/**
	 * @Fields currentRecords : 充值记录数据源 declared for display specific data
	 */
	private List<RechargeRecord> currentRecords;
	/** @Fields adapter : 充值记录适配器 */
	private RechargeRecordAdapter adapter;
	/** @Fields cardNo : 就诊卡号 */
	private String cardNo;
	/**
	 * @Fields pageIndex : 是当前请求页号，上拉加载更多的时候要累加1
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing before setContentView also keeps loadRecords from reading an unset hospital
		// from HospitalHolder.
		if (!checkHospitalSelected()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_rechargerecode);

		initViews();

		// Must come before loadRecords because the card number is a request parameter; it is null
		// if the "card_no" extra is absent.
		readCardNo();

		showLoadingDialog(this);
		loadRecords();
	}

	/**
	 * @Title: initViews 初始化主要视图
	 */
	public void initViews() {
		records = new ArrayList<RechargeRecord>();
		pendingRecords = new ArrayList<RechargeRecord>();
		currentRecords = new ArrayList<RechargeRecord>();
		refreshList = (PullToRefreshListView) findViewById(R.id.list);
		listView = refreshList.getRefreshableView();
		// 设置刷新模式,上拉下拉都可以刷新
		refreshList.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置是否允许在刷新过程中继续滚动，这样的话，刷新过程中用户可以滚动看到itemView
		refreshList.setScrollingWhileRefreshingEnabled(true);
		// 设置刷新列表的当前刷新监听事件器
		refreshList.setOnRefreshListener(this);
		findViewById(R.id.backBtn)
				.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * @Title: readCardNo 从Intent数据中读取卡号信息
	 */
	public void readCardNo() {
		cardNo = getIntent().getStringExtra("card_no");
	}

	/**
	 * @Title: toggleEmptyView 内容为空的时候显示空白页面，同时隐藏下拉刷新列表
	 */
	/**
	 * @param list
	 *            数据源
	 */
	public void toggleEmptyView(final List<RechargeRecord> list) {
		// Null and empty lists are treated alike; onFailure passes null, so a network failure
		// hides the list even when earlier pages were showing.
		if (null == list || list.size() == 0) {
			findViewById(R.id.list).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport)
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.list).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport)
					.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * @Title: loadRecords 加载充值记录数据
	 */
	public void loadRecords() {
		// A new load cancels any earlier list call stored under the same tag before the new call
		// is stored with putRequest.
		cancelRequest(REQUEST_TAG);

		Call call = new BaseApi<MedicalApi>()
				.resolveApi(BaseApi.ApiType.PATIENTCARD).queryPatientRecords(this,
						pageIndex,
						PAGE_SIZE,
						HospitalHolder.getInstance()
								.hospital.pkregHospitalId,
						cardNo,
						this);
		putRequest(REQUEST_TAG, call);
	}

	@Override
	public void onFailure(final Call call, final IOException e) {
		dismissLoadingDialog();
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (pageIndex > 1) {
					pageIndex--;
				}
				toggleEmptyView(null);
				stopRefresh();
			}
		});
		LogManager.logDebug(TAG, "获取充值记录失败 onFailure : "
				+ call.request().url().toString());
	}

	@Override
	public void onResponse(final Call call, final Response response)
			throws IOException {
		dismissLoadingDialog();
		// An OkHttp response body can be consumed only once, so the string is read here a single
		// time and reused below.
		final String json = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + json);
		// Needs both HTTP success and an OK status in the JSON; otherwise the page number is
		// rolled back and the server's "msg" text is shown as a toast.
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
			// Page 1 covers both the first load and a pull-down, and replaces the shown data with
			// a new adapter.
			if (pageIndex == 1) {
				currentRecords = parseRecords(json);
				// onResponse can run off the UI thread, so all view changes are posted through
				// mainHandler.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						adapter = new RechargeRecordAdapter(
								RechargeRecordActivity.this, currentRecords);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						toggleEmptyView(currentRecords);
						stopRefresh();
					}
				});
            } else {
				List<RechargeRecord> records = parseRecords(json);
				pendingRecords.clear();
				pendingRecords.addAll(records);

                mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// An empty later page only stops the refresh and keeps pageIndex. Example:
						// if page 3 comes back empty, the next pull-up asks for page 4.
						if (pendingRecords.size() != 0) {
							stopRefresh();
							// Appends to the adapter's own list, which is currentRecords from page
							// 1; if page 1 has not loaded, the adapter is made here.
							if (adapter == null) {
								adapter = new RechargeRecordAdapter(
										RechargeRecordActivity.this, currentRecords);
								listView.setAdapter(adapter);
							}
							adapter.addRecords(pendingRecords);
						} else {
							stopRefresh();
						}
					}
				});

			}
		} else {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (pageIndex > 1) {
						pageIndex--;
					}
					stopRefresh();
				}
			});
			if (!showOfflineDialogIfNeeded(json)) {
				JSONObject obj = JsonParseUtil.parseJsonObject(json);
				// When the body is not a JSON object, obj is null and an empty toast text is used.
				ToastUtils.showToastText(this, obj != null ? obj.optString("msg") : "", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * @Title: parseRecords 解析充值记录
	 */
	/**
	 * @param json
	 *            服务器返回数据
	 * @return List<RechargeRecord> 返回类型
	 */
	public List<RechargeRecord> parseRecords(final String json) {
		// Guarantees a non-null list, so the adapter code never has to check for null.
		List<RechargeRecord> list = parseRecordList(json);
		if (null == list) {
			return new ArrayList<RechargeRecord>();
		}
		return list;
	}

	/**
	 * @Title: parseRecordList 解析返回的json解析出充值记录
	 */
	/**
	 * @param json
	 *            服务器返回数据
	 * @return List<RechargeRecord> 返回类型
	 */
	public List<RechargeRecord> parseRecordList(final String json) {
		// Returns an empty list unless status is "0"; in that case data.rechargeList is mapped by
		// Gson onto RechargeRecord's @SerializedName keys.
		List<RechargeRecord> list = new ArrayList<RechargeRecord>();
		JSONObject jsonObject = JsonParseUtil.parseJsonObject(json);
		String status = jsonObject.optString("status");
		if (status.equals("0")) {
			JSONObject object = jsonObject.optJSONObject("data");
			JSONArray array = object.optJSONArray("rechargeList");
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// RechargeRecord objects rather than maps.
			Type type = new TypeToken<ArrayList<RechargeRecord>>() {}.getType();
			list = gson.fromJson(array.toString(), type);
		}

		return list;
	}

	/**
	 * @Title: stopRefresh 结束当前的下拉或者上拉动作
	 */
	private void stopRefresh() {
		// Called on every response path so the pull indicator never stays spinning.
		refreshList.onRefreshComplete();
	}

	/**
	 * Holds the list it is given without copying it, so the activity's currentRecords and this
	 * adapter see the same additions.
	 */
	static class RechargeRecordAdapter extends BaseAdapter {
		/** @Fields records : 充值记录数据集合 */
		public List<RechargeRecord> records;
		/** @Fields context : 布局填充器所需要的上下文环境 */
		public Context context;
		/** @Fields inflater : 布局填充器，用于填充充值记录item */
		public LayoutInflater inflater;

		public RechargeRecordAdapter(Context context, List<RechargeRecord> records) {
			this.records = records;
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * @Title: addRecords 上拉加载更多的时候将获取的数据添加到原有View中
		 */
		/**
		 * @param records
		 *            新加载的数据
		 */
		public void addRecords(final List<RechargeRecord> records) {
			// Appends only when both lists exist, then notifies so the new rows are drawn.
			if (null != this.records && null != records) {
				this.records.addAll(records);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(final int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View nConvertView = convertView;
			ViewHolder holder = null;
			// Each row layout is inflated once; its three views are cached in a ViewHolder stored
			// in the tag and reused on recycling.
			if (nConvertView == null) {
				nConvertView = inflater.inflate(R.layout.item_rechargerecord, null);
				holder = new ViewHolder();
				holder.resultView = (TextView) nConvertView
						.findViewById(R.id.rechargeresult);
				holder.dateView = (TextView) nConvertView.findViewById(R.id.tv_date);
				holder.moneyView = (TextView) nConvertView.findViewById(R.id.money);
				nConvertView.setTag(holder);
			} else {
				holder = (ViewHolder) nConvertView.getTag();
			}
			RechargeRecord record = (RechargeRecord) getItem(position);
			if (record != null) {
				// State "1" shows success and "2" shows failure; any other value leaves
				// resultView's existing text as it was.
				if (record.state.equals("1")) {
					holder.resultView.setText(context.getString(R.string.rechard_sucess));
				} else if (record.state.equals("2")) {
					holder.resultView.setText(context.getString(R.string.rechard_fail));
				}
				holder.moneyView.setText("¥" + record.amount);
				holder.dateView.setText(record.lastTime);
			}
			return nConvertView;
		}
	}

	static class ViewHolder {
		TextView resultView;
		TextView dateView;
		TextView moneyView;
	}

	/**
	 * Gson model for one list entry; each field comes from a bs-prefixed JSON key.
	 */
	static class RechargeRecord {
		/** @Fields orderNo : 订单号 */
		@SerializedName("bsOrderNo")
		String orderNo;
		/** @Fields state : 订单状态 1:成功 2:失败 */
		@SerializedName("bsState")
		String state;
		/** @Fields amount : 充值金额 */
		@SerializedName("bsAmount")
		String amount;
		/** @Fields lastTime : 充值时间 */
		@SerializedName("bsLastTime")
		String lastTime;
	}

	@Override
	protected void onDestroy() {
		// Cancels in-flight calls before teardown so no callback is started for a finished screen.
		cancelAllRequests();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		pageIndex = 1;
		loadRecords();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Incremented before loading; the failure handlers roll it back if the page does not load.
		++pageIndex;
		loadRecords();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogManager.logDebug(TAG, "-----点击了-----充值查询的item "
				+ "----position:"
				+ position + "----id----" + id);
		RechargeRecord record = (RechargeRecord) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, RecharkInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The order number goes under "bsOrderNo", the key RecharkInfoActivity reads.
		intent.putExtra("bsOrderNo", record.orderNo);
		startActivity(intent);
	}
}
