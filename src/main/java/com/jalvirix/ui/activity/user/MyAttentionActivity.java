/*
 * Shows the user's followed doctors in a pull-to-refresh list, filled first from the
 * MyAttentionDao cache and then replaced by the server's first page. requestAttentions reloads
 * page 1, empties the cache and stores the new rows with attended set to "true".
 * loadMoreAttentions fetches the next page, appends it to the adapter and adds it to the cache.
 * Network callbacks run off the UI thread and hand view changes to mainHandler. Tapping a row
 * opens DoctorDetailActivity with request code 101, and its result either reloads page 1 or drops
 * that doctor from the cache.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MyAttentionDao;
import com.jalvirix.entities.MyAttentionEntity;
import com.jalvirix.listener.OnCallbackListener;
import com.jalvirix.ui.activity.user.registration.DoctorDetailActivity;
import com.jalvirix.ui.adapter.AttentionAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered with CallbackDispatcher from onCreate until onDestroy; each dispatcher callback
 * reruns initData.
 */
public class MyAttentionActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		OnCallbackListener {

	private static final String LOG_TAG = "MyAttentionActivity";
	/**
	 * Rows per request, passed as a string to both page loads.
	 */
	private static final int PAGE_SIZE = 8;
	/**
	 * Result code that DoctorDetailActivity must return for onActivityResult to act on the follow
	 * state.
	 */
	private static final int RESULT_CHANGED = 1001;
	private ListView listView;
	private PullToRefreshListView refreshListView;
	private AttentionAdapter adapter;
	private List<MyAttentionEntity> attentionList;
	/**
	 * Holds only the rows of the latest load-more page; they are handed to appendAttentions.
	 */
	private List<MyAttentionEntity> moreAttentions;
	/* 当前页码 */
	private int currentPage = 1;
	/**
	 * Both page loads call getHealthTopics on this one resolved service.
	 */
	private HospitalApi httpService = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
	/**
	 * Latest request from either page load, cancelled by cancelRequest.
	 */
	private Call httpCall;
	/**
	 * Doctor id of the last tapped row, kept so onActivityResult can delete that doctor from the
	 * cache.
	 */
	private String selectedDoctorId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_myattention);
		CommonUtils.bindBackButton(this);
		initViews();
		initData();
		// Registered after the first load has started, so a dispatcher callback triggers a second
		// full load through initData.
		CallbackDispatcher.getInstance().addCallbackListener(this);

	}

	/**
	 * 初始化布局
	 */
	public void initViews() {

		refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		attentionList = new ArrayList<MyAttentionEntity>();
		moreAttentions = new ArrayList<MyAttentionEntity>();
		refreshListView.setOnRefreshListener(this);
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 获取底部完成刷新的ui对象
		refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		// The inner ListView receives the adapter, while the click and refresh listeners sit on
		// the wrapper.
		listView = refreshListView.getRefreshableView();
		/*  添加item的点击触发事件**/
		refreshListView.setOnItemClickListener(this);

	}

	/**
	 * 初始化数据缓存
	 */
	public void initData() {
		// Resets paging so a rerun from onCallback starts again at page 1.
		currentPage = 1;
		attentionList = MyAttentionDao.findAll(this);
		// 没有缓存,直接请求上来
		if (attentionList.size() == 0) {
			requestAttentions(currentPage, String.valueOf(PAGE_SIZE));
		} else {
			// 有缓存就展示缓存数据
			adapter = new AttentionAdapter(this, attentionList);
			listView.setAdapter(adapter);
			updateEmptyView(attentionList);
			// Cached rows stay visible until the network copy replaces them.
			requestAttentions(currentPage, String.valueOf(PAGE_SIZE));

		}
		// Dismissed in whichever callback the request ends with.
		showLoadingDialog(this);
	}

	/**
	 * 更新“无数据”和"网络异常"
	 */
	private void updateEmptyView(List<MyAttentionEntity> dataList) {
		// Null and empty both count as no data and show layout_unsurpport instead of the list.
		if (dataList != null && !dataList.isEmpty()) {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化，请求关注列表
	 */
	public void requestAttentions(int page, String newsPageSize) {
		// A page-1 request still pending is cancelled before the new one starts.
		cancelRequest();
		httpCall = httpService.getHealthTopics(this, page, newsPageSize, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				dismissLoadingDialog();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						updateEmptyView(attentionList);
						// onRefreshComplete() ends the refresh animation; without it the header or footer
						// spinner stays visible after a failure.
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				dismissLoadingDialog();
				// The body can be read only once, so the string is kept for the status check, the
				// log and the error message.
				String result = response.body().string();
				LogManager.logVerbose(LOG_TAG, "我的关注返回实体为" + result);
				// Both the HTTP status and the JSON status must be OK; anything else goes to the
				// message branch.
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
					//清空原有缓存
					List<MyAttentionEntity> findAll = MyAttentionDao.findAll(MyAttentionActivity.this);
					// Emptying the cache first leaves it holding only this page 1, not rows from
					// earlier load-more pages.
					MyAttentionDao.deleteAll(MyAttentionActivity.this, findAll);
					attentionList = GsonHelper.parseAttentionList(result);
					// Every fetched row is marked followed before it is cached.
					for (MyAttentionEntity entity : attentionList) {
						entity.attended = "true";
					}
					MyAttentionDao.insertAll(MyAttentionActivity.this, attentionList);
					// onResponse runs off the UI thread; all view changes go through mainHandler.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// A new adapter replaces any earlier one, which also drops rows
							// appended by load-more pages.
							adapter = new AttentionAdapter(MyAttentionActivity.this, attentionList);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							updateEmptyView(attentionList);
							refreshListView.onRefreshComplete();
						}
					});
				} else if (MyAttentionActivity.this != null && !showOfflineDialogIfNeeded(result)) {
					JSONObject jsonCode2 = JsonParseUtil.parseJsonObject(result);
					if (jsonCode2 != null
							&& !TextUtils.isEmpty(jsonCode2
							.optString("msg"))) {
						showToastStr(MyAttentionActivity.this, JsonParseUtil.parseJsonObject(result).optString("msg"), true);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Both page loads assign httpCall, so this cancels whichever request was started last.
		cancelRequest();
		super.onDestroy();
		CallbackDispatcher.getInstance().removeCallbackListener(this);
	}

	private void cancelRequest() {
		if (httpCall != null
				&& !httpCall.isCanceled()) {
			httpCall.cancel();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {

		// The start and the end are checked one after the other, and each else branch also calls
		// onRefreshComplete(), so a pull that matches one branch still stops the refresh through the other.
		if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			currentPage = 1;
			requestAttentions(currentPage, String.valueOf(PAGE_SIZE));
		} else {
			refreshListView.onRefreshComplete();
		}

		if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
			// The page number goes up only once the next page has loaded, so a failed load asks
			// for that page again next time.
			loadMoreAttentions(currentPage + 1, String.valueOf(PAGE_SIZE));
		} else {
			refreshListView.onRefreshComplete();
		}
	}

	/**
	 * 加载更多数据
	 * @param currentPage 页号
	 * @param newsPageSize
	 */
	public void loadMoreAttentions(int currentPage, String newsPageSize) {

		// No cancelRequest here: the load-more call replaces httpCall, and a page-1 request still
		// running keeps going.
		httpCall =
				httpService.getHealthTopics(this, currentPage, newsPageSize, new HttpHelper.HttpCallback() {
					@Override
					public void onFailure(Call call, IOException e) {
						dismissLoadingDialog();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								updateEmptyView(attentionList);
								refreshListView.onRefreshComplete();
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						dismissLoadingDialog();
						final String result = response.body().string();
						LogManager.logVerbose(LOG_TAG, "下拉请求成功。" + result);
						if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
							// The parameter shadows the field, hence the qualified name; e.g. from
							// page 1 a successful load of page 2 sets the field to 2, so the next
							// pull asks for page 3.
							MyAttentionActivity.this.currentPage = currentPage;
							List<MyAttentionEntity> parseAttentionList = GsonHelper.parseAttentionList(result);
							for (MyAttentionEntity entity : parseAttentionList) {
								entity.attended = "true";
							}
							// The list is reused, so clearing it first keeps earlier pages from
							// being appended again.
							moreAttentions.clear();
							moreAttentions.addAll(parseAttentionList);
							// Added without deleting, so the cache grows with each page until the
							// next page-1 reload empties it.
							MyAttentionDao.insertAll(MyAttentionActivity.this, parseAttentionList);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// An empty page only ends the refresh and leaves the list
									// unchanged.
									if (moreAttentions.size() != 0) {
										refreshListView.onRefreshComplete();
										// When the initial list came from the network, adapter is
										// only created in the page-1 callback; a load-more
										// finishing first creates it here.
										if (adapter == null) {
											adapter = new AttentionAdapter(MyAttentionActivity.this, attentionList);
											listView.setAdapter(adapter);
										}
										adapter.appendAttentions(moreAttentions);
									} else {
										refreshListView.onRefreshComplete();
									}
								}
							});
						} else if (!showOfflineDialogIfNeeded(result)) {
							JSONObject parseJsonObject = JsonParseUtil.parseJsonObject(result);
							if (parseJsonObject != null) {
								showToastStr(MyAttentionActivity.this, parseJsonObject.optString("msg"), true);
							}
						}
					}
				});

	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		LogManager.logDebug(LOG_TAG, "-----点击了--我的关注的item ----position:" + position + "----id----" + id);
		// position counts the header view that PullToRefreshListView adds to its ListView, hence
		// the -1.
		MyAttentionEntity entity = (MyAttentionEntity) adapter.getItem(position - 1);

		if (entity != null) {
			Intent intent = new Intent(this, DoctorDetailActivity.class);
			selectedDoctorId = entity.doctorid;
			// doctorid and departmentid are strings parsed to long; a non-numeric value throws
			// NumberFormatException.
			intent.putExtra("doctorId", Long.parseLong(entity.doctorid)); //医师id
			intent.putExtra("departmentName", entity.departmentname); //科室名称
			intent.putExtra("departmentId", Long.parseLong(entity.departmentid)); //科室id
			startActivityForResult(intent, 101);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			if (resultCode == RESULT_CHANGED) {
				// true reloads page 1 from the server; false removes only the selected doctor
				// locally.
				boolean attendStatus = data.getBooleanExtra("attented", false);
				if (attendStatus) {
					showLoadingDialog(this);
					currentPage = 1;
					requestAttentions(currentPage, String.valueOf(PAGE_SIZE));
				} else {

					// Matches cached rows whose doctorid equals the tapped doctor's id.
					String sql = "doctorid='" + selectedDoctorId + "'";
					List<MyAttentionEntity> findOne = MyAttentionDao.findOne(this, sql, null, false);
					MyAttentionDao.deleteAll(this, findOne);
					List<MyAttentionEntity> findAll = MyAttentionDao.findAll(this);
					attentionList.clear();
					// attentionList is cleared and appendAttentions receives the fresh rows, so
					// updateEmptyView below checks those fresh rows.
					adapter.appendAttentions(findAll);
					updateEmptyView(findAll);
				}
			}
		}

	}

	@Override
	public void onCallback() {
		LogManager.logDebug(LOG_TAG, "取消关注的回调");
		// Repeats the cache-then-network load from onCreate, including the loading dialog.
		initData();
	}
}
