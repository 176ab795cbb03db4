/*
 * Shows one family member's treatment records as a list. It fills the list from the local cache
 * first, then fetches pages of eight records from the hospital API and keeps only rows whose
 * realname matches the member. Pulling down reloads page 1 and replaces both the cache and the
 * list. Pulling up fetches the next page and appends it. Network callbacks hand view updates to
 * mainHandler, and the single tracked Call is cancelled before each refresh and when the activity
 * is destroyed. A cancel event from CallbackDispatcher clears the lists and appends the cached
 * rows again.
 */
package com.jalvirix.ui.activity.records;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.db.MyRegisterHospitalDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnCancelListener;
import com.jalvirix.ui.adapter.TreatmentRecordsAdapter;
import com.jalvirix.ui.activity.user.registration.MyRegisterDetailActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own row-click, pull-to-refresh and cancel listener, so each callback works on the
 * same fields.
 */
public class TreatmentRecordsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener<ListView>,OnCancelListener{
	
	private static final String TAG = "TreatmentRecordsActivity";
	
	private TreatmentRecordsAdapter adapter;
	/**
	 * 当前页码
	 */
	private int pageIndex=1;
	/**
	 * ListView
	 */
	private ListView listView;
	
	/**
	 * 下拉刷新
	 */
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * 首次加载就诊记录数据
	 */
	private List<MyRegisterHospitalEntity> records;
	
	/**
	 * Holds the filtered rows of the latest load-more page; it is cleared and refilled on each
	 * successful load-more.
	 */
	private List<MyRegisterHospitalEntity> newRecords;
	
	private UserAccount userInfo;

	/**
	 * 历史就诊记录api
	 */
	private HospitalApi recordsService ;
	
	/**
	 * The most recent request, so a new refresh or onDestroy can cancel it.
	 */
	private Call call;
	/**
	 * 家庭成员姓名
	 */
	private String familyName="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_medicalhistory);
		CommonUtils.bindBackButton(this);
		
		// Resolves the HospitalApi used by both the refresh and the load-more requests.
		recordsService=new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);
		Bundle bundle=getIntent().getExtras();
		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// the name is read under the key "faimyName".
		familyName=bundle.getString("faimyName");
		
		initViews();
		// initViews must run first, because loadData reads userInfo and listView, which initViews
		// sets.
		loadData();
		//注册监听
		CallbackDispatcher.getInstance().addCancelListener(this);
	}

	/**
	 * Initviews
	 */
	public void initViews() {
		// The active account; its uid scopes every cache query and is stamped onto every fetched
		// row.
		userInfo = StatefulEntityDao.findOneActive(this);
		// 初始化pullToRefreshListView
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		records=new ArrayList<MyRegisterHospitalEntity>();
		newRecords=new ArrayList<MyRegisterHospitalEntity>();
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		// 设置拉动模式--在顶部还是在底部
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置上拉和下拉时文字的变化
		pullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");

		// These labels are set only on the end (pull-up) loading layout, because
		// getLoadingLayoutProxy(false, true) selects the end layout.
		pullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");

		pullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView = pullToRefreshListView.getRefreshableView();
		// The click listener is set on the pull-to-refresh wrapper, whose list positions count a
		// header row; see onItemClick.
		pullToRefreshListView.setOnItemClickListener(this);
	}
	
	public void loadData() {
		// Reads cached rows for this account and member; sqlEscapeString quotes the name, and
		// String.valueOf turns a null name into "null".
		records = MyRegisterHospitalDao.findList(this, "mid='"+userInfo.uid+"' AND realname="+DatabaseUtils.sqlEscapeString(String.valueOf(familyName)), null, false);
		if (records.size() != 0) {
			adapter = new TreatmentRecordsAdapter(this, records);
			listView.setAdapter(adapter);
			updateEmptyState(records);
			// Cached rows are shown at once, and page 1 is still requested so the server copy
			// replaces them.
			requestRecords(pageIndex, "8");
		} else {
			//联网获取数据
			requestRecords(pageIndex, "8");
		}
		// The dialog is shown after the request has started; both callbacks dismiss it, so either
		// order works.
		showLoadingDialog(this);
	}
	
	private void updateEmptyState(List<MyRegisterHospitalEntity> records2) {
		// A null list counts as empty and shows the unsupported layout instead of the list.
		boolean hasDoctors = records2 != null && !records2.isEmpty();
		if (hasDoctors) {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 请求就医记录
	 *
	 */
	public void requestRecords(int pageIndex,String size) {
		// Drops any earlier request, so a late response from it cannot overwrite this refresh.
		cancelRequest();
		call=recordsService.fetchRecords(this,pageIndex, size, new HttpHelper.HttpCallback() {
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				dismissLoadingDialog();
				// The body can be read only once, so it is kept as a string for logging, the
				// status check and parsing.
				final String results = response.body().string();
				LogManager.logVerbose(TAG, "就医记录返回实体为"+results);
				// On a non-success status nothing is posted, so the list and the refresh indicator
				// keep their current state.
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(results)) {

					List<MyRegisterHospitalEntity> oldcallrecord=MyRegisterHospitalDao.findList(TreatmentRecordsActivity.this, "mid=" + userInfo.uid, null,false);
					// Removes every cached row whose mid matches the account, whatever its
					// realname, before the new page is stored.
					MyRegisterHospitalDao.deleteAll(TreatmentRecordsActivity.this, oldcallrecord);
					
					List<MyRegisterHospitalEntity> myRegisterHospitalEntities =GsonHelper.parseRegisteredHospitals(results);
						for(MyRegisterHospitalEntity entity:myRegisterHospitalEntities){
						//用当前用户更新新插入数据的mid
						entity.mid=userInfo.getUid();
					}
					List<MyRegisterHospitalEntity> realList=new ArrayList<MyRegisterHospitalEntity>();
					for(MyRegisterHospitalEntity medicalCardEntity:myRegisterHospitalEntities){
						//过滤出当前家庭成员的历史记录
						if(familyName.equals(medicalCardEntity.realname)){
							// Only an exact match is kept: with familyName "Li Ming", a row whose
							// realname is "Li Ming " (trailing space) is dropped.
							realList.add(medicalCardEntity);
						}
					}
					records=realList;
					// Only the filtered page is written back, so the cache then holds this
					// member's page-1 rows.
					MyRegisterHospitalDao.insertAll(TreatmentRecordsActivity.this, records);
					
					// View updates are posted through mainHandler instead of being made directly
					// inside the HTTP callback.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// A new adapter replaces the old one, because page 1 starts the list
							// over rather than extending it.
							adapter=new TreatmentRecordsAdapter(TreatmentRecordsActivity.this, records);
		 					listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							updateEmptyState(records);
							pullToRefreshListView.onRefreshComplete();
						}
					});
				}
			}

			@Override
			public void onFailure(Call call, IOException exception) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure, whatever records already holds stays visible, and the
						// refresh spinner is stopped.
						updateEmptyState(records);
						dismissLoadingDialog();
						pullToRefreshListView.onRefreshComplete();
					}
				});
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the request and unregisters before the activity is torn down, so no callback
		// reaches a destroyed activity.
		cancelRequest();
		CallbackDispatcher.getInstance().removeCancelListener(this);
		super.onDestroy();
	}
	
	private void cancelRequest(){
		// An already cancelled or null call is skipped, so this is safe to call repeatedly.
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		//刷新第一页数据
		if (pullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			// Pull-down always restarts from page 1.
			pageIndex=1;
			//获取最新数据
			requestRecords(pageIndex, "8");
		}else {
			pullToRefreshListView.onRefreshComplete();
		}
		//加载下一页数据
		if (pullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
			// The next page is requested; the page number moves forward once that page loads.
			loadMoreRecords(pageIndex + 1, "8");
		}else {
			pullToRefreshListView.onRefreshComplete();
		}
	}
	
	// 加载更多
	public void loadMoreRecords(int pageIndex, String size) {
		// Captures the requested page number so the success callback can commit it.
		final int requestedPage = pageIndex;
		call=recordsService.fetchRecords(this,pageIndex, size, new HttpHelper.HttpCallback() {
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				dismissLoadingDialog();
				final String results = response.body().string();
				LogManager.logVerbose(TAG, "下拉请求成功。" +results);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(results)) {
					List<MyRegisterHospitalEntity> myRegisterHospitalEntities =GsonHelper.parseRegisteredHospitals(results);
					for(MyRegisterHospitalEntity entity:myRegisterHospitalEntities){
						//用当前用户更新新插入数据的mid
						entity.mid=userInfo.getUid();
					}
					// pageIndex moves only on success: from 1, a pull-up requests 2 and sets
					// pageIndex to 2; if it fails, pageIndex stays 1 and the next pull-up asks for
					// 2 again.
					TreatmentRecordsActivity.this.pageIndex = requestedPage;
					newRecords.clear();
					
					List<MyRegisterHospitalEntity> realList=new ArrayList<MyRegisterHospitalEntity>();
					for(MyRegisterHospitalEntity medicalCardEntity:myRegisterHospitalEntities){
						//过滤出当前家庭成员的历史记录
						if(familyName.equals(medicalCardEntity.realname)){
							realList.add(medicalCardEntity);
						}
					}
					
					newRecords.addAll(realList);
					// The whole parsed page is cached, including other members' rows; readers in
					// loadData and onCancel filter by realname.
					MyRegisterHospitalDao.insertAll(TreatmentRecordsActivity.this, myRegisterHospitalEntities);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// An empty filtered page only stops the indicator and leaves the list
							// unchanged.
							if (newRecords.size() != 0) {
								pullToRefreshListView.onRefreshComplete();
								if (adapter == null) {
									// If no cache or page-1 load has created an adapter, one is
									// built over records, and the new rows are then appended to
									// it.
									adapter = new TreatmentRecordsAdapter(TreatmentRecordsActivity.this, records);
									listView.setAdapter(adapter);
									updateEmptyState(newRecords);
								}
								adapter.addData(newRecords);
							} else {
								pullToRefreshListView.onRefreshComplete();
							}
						}
					});

				}

			}

			@Override
			public void onFailure(Call call, IOException exception) {
				// Dismissed here directly rather than inside the posted Runnable, unlike the
				// refresh failure path.
				dismissLoadingDialog();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						updateEmptyState(records);
						pullToRefreshListView.onRefreshComplete();
					}
				});
			}
		});
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reports the click to the GrowingIO agent before the row is handled.
		VdsAgent.onItemClick(this, parent, view, position, id);
		LogManager.logDebug(TAG, "每条就医记录的parent＝" + parent);
		LogManager.logDebug(TAG, "每条就医记录的view＝" + view);
		LogManager.logDebug(TAG, "-----点击了-----就医记录的item " + "----position:"
				+ position + "----id----" + id);
		// Position 0 is the header, so tapping the first record gives position 1 and adapter index
		// 0.
		MyRegisterHospitalEntity curritem = (MyRegisterHospitalEntity) adapter.getItem(position - 1);//列表头部占一个位置
		Intent intent = new Intent(TreatmentRecordsActivity.this, MyRegisterDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("reserveid", curritem.reserveid);
		bundle.putString("realname", curritem.realname);
		bundle.putString("password", curritem.password);
		bundle.putString("hospitalid", curritem.hospitalid);
		bundle.putString("hospitalname", curritem.hospitalname);
		bundle.putString("departmentname", curritem.departmentname);
		bundle.putString("regdate", curritem.regdate);
		bundle.putString("regtime", curritem.regtime);
		bundle.putString("doctorname", curritem.doctorname);
		bundle.putString("doctorrank", curritem.doctorrank);
		bundle.putString("isexpert", curritem.isexpert);
		// Non-string fields are turned into strings, so the detail screen reads every value as a
		// string.
		bundle.putString("status", curritem.status+"");
		bundle.putString("isreviewed", String.valueOf(curritem.isreviewed));
		bundle.putString("icon", curritem.doctorphoto);
		bundle.putString("treatmentnotice", curritem.treatmentnotice);
		bundle.putString("reghistoryid", curritem.reghistoryid);
		bundle.putString("value", curritem.value);
		bundle.putString("from", "TreatmentRecordsActivity");
		bundle.putString("doctorid", curritem.doctorid);
		intent.putExtras(bundle);
		// SINGLE_TOP reuses the detail activity if it is already on top instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onCancel() {
		// Both in-memory lists are emptied before the cached rows are fetched again.
		records.clear();
		newRecords.clear();
		// The same account-and-member filter as loadData; matching rows are appended to the
		// adapter's existing data.
		List<MyRegisterHospitalEntity> oldcallrecord=MyRegisterHospitalDao.findList(TreatmentRecordsActivity.this, "mid='" + userInfo.getUid() + "' AND realname="+DatabaseUtils.sqlEscapeString(String.valueOf(familyName)), null,false);
		if(oldcallrecord.size()!=0){
			adapter.addData(oldcallrecord);
		}
	}
}
