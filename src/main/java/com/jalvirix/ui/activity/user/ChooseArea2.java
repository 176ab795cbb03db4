/*
 * Lists the sub-areas of the parent area whose uid arrives in the "areaid" extra, and returns the
 * chosen one with result code 12 and the "areaid" and "choosecity" extras that ChooseArea checks
 * for. Like ChooseArea, it shows stored rows first and always sends a server request. The callback
 * swaps in the parsed rows and posts a refresh to the main thread. Stored sub-areas are marked
 * type 1 and looked up by pid, so rows for several parents can sit in the table together.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.AreaDao;
import com.jalvirix.entities.Area;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseArea2 extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String logTag = ChooseArea2.class.getSimpleName();
	private HospitalApi dataHelper = (HospitalApi) new BaseApi()
			.resolveApi(ApiType.NONE);
	private Call areaRequest;
	/**
	 * uid of the parent area, -1 when the extra is absent; it drives the pid query, the request
	 * and the delete in the callback.
	 */
	private int parentId;

	private ListView subListView;
	private List<String> subAreaNames = new ArrayList<String>();
	private List<Area> subAreas = new ArrayList<Area>();
	private String selectedName;
	private ArrayAdapter<String> subAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area2);
		initViews();
		// Must run before loadSubAreas, since both the query and the request use parentId.
		readParentIntent();
		loadSubAreas();
	}

	private void loadSubAreas() {
		String selectwhere="type=1";
		List<Area> areaList = AreaDao.findList(this, selectwhere, null,
				false);
		LogManager.logVerbose(logTag, "2---------2");
		// The cache test counts type 1 rows of any parent, so the dialog is skipped once any
		// sub-area list has been stored, even one for a different parent.
		if (areaList == null || areaList.size() == 0) {
			LogManager.logVerbose(logTag, "3--------------3");
			showLoadingDialog(this);
			requestSubAreas(parentId);
		} else {
			refreshSubList();
			requestSubAreas(parentId);
		}
	}

	public void initViews() {

		findViewById(R.id.backBtn).setOnClickListener(this);

		subListView = (ListView) findViewById(R.id.area_listview);
		subListView.setOnItemClickListener(this);

	}

	public void readParentIntent() {
		parentId = getIntent().getIntExtra("areaid", -1);
		LogManager.logVerbose(logTag, "+++++++++++++" + parentId);
	}

	/**
	 * subAreas receives every row with this pid, while subAreaNames keeps only the type 1 names;
	 * onItemClick indexes subAreas by list position.
	 */
	private void refreshSubList() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				String selectWhere = "pid="+parentId;
				List<Area> subAreaTable = AreaDao
						.findList(ChooseArea2.this, selectWhere, null, false);
				subAreas.clear();
				subAreas.addAll(subAreaTable);
				List<String> subAreaNameList = new ArrayList<String>(subAreas
						.size());
				for (Area subArea : subAreaTable) {
					if(subArea.getType()==1){
					
					subAreaNameList.add(subArea.name);
				}
				}

				// Refilled in place because the adapter holds this list object.
				subAreaNames.clear();
				subAreaNames.addAll(subAreaNameList);
				if (subAdapter == null) {
					subAdapter = new ArrayAdapter<String>(ChooseArea2.this,
							R.layout.item_area_sub, subAreaNames);
					subAdapter.notifyDataSetChanged();
					subListView.setAdapter(subAdapter);
				} else {
					subAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private void requestSubAreas(int id) {
		cancelAreaRequest();
		areaRequest=dataHelper.getAreaList(this,id ,new HttpCallback() {
			
			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				dismissLoadingDialog();
				LogManager.logVerbose(logTag, "???" + selectedName);
				// Only this parent's type 1 rows are removed, leaving top-level rows and other
				// parents' sub-areas in place.
				String selectWhere = "type=1 AND pid="+parentId;
				List<Area> deleteArea = AreaDao
						.findList(ChooseArea2.this, selectWhere, null, false);
				AreaDao.deleteAll(ChooseArea2.this, deleteArea);
				String body=response.body().string();
				LogManager.logVerbose(logTag, "通过省获取地区信息请求成功2 response: "
						+ body);
				try {
					if (response.isSuccessful() && JsonParseUtil.isStatusOk( body)) {
						JSONObject jsonObject=new JSONObject(body);
						
						JSONArray dataArray = jsonObject
							.getJSONArray("data");
						LogManager.logVerbose(logTag,
							"通过省广告轮播请求成功4 dataArray: "
									+ dataArray.toString());
				for (int i = 0; i < dataArray.length(); i++) {

					Area itemArea = JsonParseUtil
							.parseArea((JSONObject) dataArray.opt(i));
					// Marking the rows type 1 lets the cache test in loadSubAreas and the name
					// filter in refreshSubList pick them up.
					itemArea.setType(1);
					AreaDao.insert(ChooseArea2.this, itemArea);

				}

				refreshSubList();
						
					}
					// The redirect status is checked outside the success branch and sends the user
					// to login.
					if (JsonParseUtil.isStatusRedirect(body)) {
						setUserState(1);
						restartToLogin(ChooseArea2.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				LogManager.logVerbose(logTag,
					"通过省获取地区信息请求失败 request: " + arg0.toString());
				dismissLoadingDialog();
				
			}
		});

	}

	private void cancelAreaRequest() {
		if (areaRequest != null && !areaRequest.isCanceled()) {
			areaRequest.cancel();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.backBtn:
			 // Finishing without setResult means ChooseArea sees no code 12 and stays open.
			 subAreaNames.clear(); if (subAdapter != null) {
			 subAdapter.notifyDataSetChanged(); } finish();
			break;
		default:
			break;
		}

	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
		LogManager.logVerbose(logTag, "???2" + selectedName);
		Intent intent = new Intent();
		intent.putExtra("areaid", subAreas.get(arg2).getUid());
		intent.putExtra("choosecity", subAreas.get(arg2).getName());
		// Code 12 is the value ChooseArea's onActivityResult waits for before closing itself.
		ChooseArea2.this.setResult(12, intent);
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shown names and notifies the adapter, so the list holds no rows after
		// destroy.
		subAreaNames.clear();
		if (subAdapter != null) {
			subAdapter.notifyDataSetChanged();
		}

	}
}
