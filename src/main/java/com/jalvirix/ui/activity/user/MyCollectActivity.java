/*
 * Shows the active user's collected news items in a pull-to-refresh list, first from MyCollectDao
 * rows with that user's sid and bsIsCollected=1, then from the server's first page.
 * requestCollects reloads page 1, deletes every cached row for the user and stores the fetched
 * rows stamped with the user's uid. loadMoreCollects fetches the next page, caches it and adds it
 * to the adapter. Network callbacks hand view changes to mainHandler. Tapping a row opens
 * MyCollectInfoDetail with request code 101, and a RESULT_OK return rebuilds the list from the
 * cache.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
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
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MyCollectDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MyCollectEntity;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.CollectAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * onClick only forwards to VdsAgent; row clicks and pulls drive the screen.
 */
public class MyCollectActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private static final String LOG_TAG = "MyCollectActivity";
	private ListView listView;

	private PullToRefreshListView refreshListView;
	private CollectAdapter adapter;
	/**
	 * Reassigned by initViews, initData and the page-1 callback; onActivityResult refills it in
	 * place.
	 */
	private List<MyCollectEntity> collectList = new ArrayList<MyCollectEntity>();
	/**
	 * Holds only the rows of the latest load-more page.
	 */
	private List<MyCollectEntity> moreCollects;
	/**
	 * Active account whose uid filters and stamps every cached row.
	 */
	private UserAccount userInfo;
	/**
	 * Latest request from either page load, cancelled by cancelRequest.
	 */
	private  Call httpCall;
	private HospitalApi httpService = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * 当前页码
     */
	private int currentPage = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_collect);
		CommonUtils.bindBackButton(this);
		initViews();
		initData();
		super.onCreate(savedInstanceState);
	}


	public void initViews() {
		// Must be set before initData, which reads userInfo.uid in its query.
		userInfo = getUserInfo();
		refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		collectList = new ArrayList<MyCollectEntity>();
		moreCollects = new ArrayList<MyCollectEntity>();

		refreshListView.setOnItemClickListener(this);
		// 下拉刷新数据
		refreshListView.setOnRefreshListener(this);
		refreshListView.setOnItemClickListener(this);
		// 数据在刷新的同时，还是可以上拉和下拉的
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		// 默认上拉和下拉 才是都可以进行刷新
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 获取底部刷新的ui对象
		refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView = refreshListView.getRefreshableView();

	}

	/**
	 * 初始化数据 调用数据即可
	 */
	public void initData() {
		LogManager.logDebug(LOG_TAG, "initdata()执行了");
		// From the cache, only this user's rows still marked collected are shown.
		collectList = MyCollectDao.findList(this, "sid=" + userInfo.uid + " AND bsIsCollected=1", null, false);
		if (collectList.size() == 0) {
			// Both branches request page 1 with 8 rows; the cache branch shows the cached rows
			// meanwhile.
			requestCollects(currentPage, "8");

		} else {
			adapter = new CollectAdapter(this, collectList);
			listView.setAdapter(adapter);
			updateEmptyView(collectList);
			requestCollects(currentPage, "8");
		}

		// Dismissed by the request callbacks.
		showLoadingDialog(this);

	}

	/**
	 * 更新“无数据”和"网络异常"
	 */
	private void updateEmptyView(List<MyCollectEntity> dataList) {
		if (dataList != null && !dataList.isEmpty()) {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the account that StatefulEntityDao reports as active.
	 */
	private UserAccount getUserInfo() {
		return StatefulEntityDao.findOneActive(this);
	}

	/**
	 * 请求网络，填充数据
	 */
	public void requestCollects(int page, String pageSize) {
		LogManager.logDebug(LOG_TAG, "request()执行了");
		// A page-1 request still pending is cancelled before the new one starts.
		cancelRequest();
		httpCall = httpService.getNewsPage(this, page, pageSize, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogManager.logDebug(LOG_TAG, "request()里的onFailure()执行了");
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the dialog is dismissed on the UI thread inside the posted
						// runnable.
						dismissLoadingDialog();
						updateEmptyView(collectList);
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				LogManager.logDebug(LOG_TAG, "request()里的onResponse()执行了");
				dismissLoadingDialog();
				final String result = response.body().string();
				LogManager.logVerbose(LOG_TAG, "-----我的收藏返回---- " + result);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
					// Selects every cached row of this user, collected or not, so all of them are
					// deleted before page 1 is stored.
					List<MyCollectEntity> findList = MyCollectDao.findList(MyCollectActivity.this, "sid=" + userInfo.uid, null, false);
					MyCollectDao.deleteAll(MyCollectActivity.this, findList);
					collectList = GsonHelper.parseCollectList(result);
					for (MyCollectEntity entity : collectList) {
						// Stamping the uid lets the sid filters in initData and onActivityResult
						// find these rows later.
						entity.sid = userInfo.getUid();
					}
					MyCollectDao.insertAll(MyCollectActivity.this, collectList);
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							// A new adapter replaces any earlier one, which also drops rows added
							// by load-more pages.
							adapter = new CollectAdapter(MyCollectActivity.this, collectList);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							updateEmptyView(collectList);

							refreshListView.onRefreshComplete();
						}
					});

				} else if (!showOfflineDialogIfNeeded(result)) {
					JSONObject parseJsonObject = JsonParseUtil.parseJsonObject(result);
					// msg stays empty when the body is not a JSON object, and the toast is shown
					// even then.
					String string = "";
					if (parseJsonObject != null) {
						string = parseJsonObject.optString("msg");
					}
					showToastStr(MyCollectActivity.this, string, true);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				collectList.clear();
				// The list is refilled in place from the cache rather than the server.
				List<MyCollectEntity> list = MyCollectDao.findList(this, "bsIsCollected=1" + " AND sid=" + userInfo.getUid(), null, false);
				collectList.addAll(list);
				LogManager.logDebug(LOG_TAG, "------------list.size:" + collectList.size());
				updateEmptyView(collectList);
				// adapter is null when the cache was empty and no page-1 response has arrived yet.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		VdsAgent.onItemClick(this, adapterView, view, position, id);
		LogManager.logDebug(LOG_TAG, "------position:" + position);
		// position counts the header view that PullToRefreshListView adds to its ListView, hence
		// the -1.
		MyCollectEntity entity = (MyCollectEntity) adapter.getItem(position - 1);
		Intent intent = new Intent();
		intent.setClass(MyCollectActivity.this, MyCollectInfoDetail.class);
		intent.putExtra("infoid", entity.uid);
		intent.putExtra("h5path", entity.bsFileName);
		intent.putExtra("agreecount", entity.bsCountOfAgree);
		intent.putExtra("sharecount", entity.bsCountOfShare);
		// SINGLE_TOP reuses MyCollectInfoDetail when it is already on top instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onDestroy() {
		cancelRequest();
		// Removes a loading dialog still showing when the screen closes.
		dismissLoadingDialog();
		super.onDestroy();
	}

	private void cancelRequest() {
		if (httpCall != null
				&& !httpCall.isCanceled()) {
			httpCall.cancel();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// 判断一下如果是头部的刷新的话就是刷新页面内容
		if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			// 既然是请求之后的刷新，就需要将页码初始化为默认值，这样才能请求到第一页的数据
			currentPage = 1;
			requestCollects(currentPage, "8");

		} else {
			refreshListView.onRefreshComplete();
		}

		// 加载更多的状态是另一种状态码
		if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
			// 加载更多状态的刷新是需要页面自动动增加的
			loadMoreCollects(currentPage + 1, "8");

		} else {
			refreshListView.onRefreshComplete();
		}
	}

	/**
	 * 加载更多数据
	 * @param currentPage  页号
	 * @param newsPageSize
	 */
	public void loadMoreCollects(int currentPage, String newsPageSize) {
		LogManager.logDebug(LOG_TAG, "request2()执行了");
		// Does not cancel a running page-1 request; it only replaces httpCall.
		httpCall = httpService.getNewsPage(this, currentPage, newsPageSize, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogManager.logDebug(LOG_TAG, "request2()里的onFailure()执行了");
				dismissLoadingDialog();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				LogManager.logDebug(LOG_TAG, "request2()里的onResponse()执行了");
				dismissLoadingDialog();
				final String result = response.body().string();
				LogManager.logVerbose(LOG_TAG, "下拉请求成功。" + result);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
					// The counter advances only on success; e.g. from page 1 a successful load of
					// page 2 sets it to 2.
					MyCollectActivity.this.currentPage = currentPage;
					final List<MyCollectEntity> parseCollectList = GsonHelper.parseCollectList(result);
					moreCollects.clear();
					moreCollects.addAll(parseCollectList);
					// moreCollects holds the same objects as parseCollectList, so the rows
					// inserted below carry the uid.
					for (MyCollectEntity entity : moreCollects) {
						entity.sid = userInfo.getUid();
					}
					// Added without deleting, so the cache grows with each page until the next
					// page-1 reload clears this user's rows.
					MyCollectDao.insertAll(MyCollectActivity.this, parseCollectList);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Visibility is decided by collectList, not by the rows just loaded.
							updateEmptyView(collectList);
							if (moreCollects.size() != 0 && adapter != null) {
								refreshListView.onRefreshComplete();
								// adapter is null if no cache existed and page 1 has not returned
								// yet; the rows are then not shown here.
								adapter.addItems(moreCollects);

							} else {
								refreshListView.onRefreshComplete();
							}
						}
					});

				} else if (!showOfflineDialogIfNeeded(result)) {
					// Same error path as page 1: an empty msg is toasted when the body is not a
					// JSON object.
					JSONObject parseJsonObject = JsonParseUtil.parseJsonObject(result);
					String string = "";
					if (parseJsonObject != null) {
						string = parseJsonObject.optString("msg");
					}
					showToastStr(MyCollectActivity.this, string, true);
				}
			}
		});

	}

}
