/*
 * Lets the user pick a top-level area (type 0 rows of the local area table) and then a sub-area in
 * ChooseArea2, passing that screen's choice back to its own caller. Stored rows are shown at once,
 * and a server request for a fresh list is sent every time. Its callback replaces the stored areas
 * with the parsed ones and posts a list refresh to the main thread. areas and areaNames are filled
 * from the same query in the same order, so one list position indexes both.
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

public class ChooseArea extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String logTag = ChooseArea.class.getSimpleName();

	private ListView areaListView;
	private ArrayAdapter<String> areaAdapter;
	private HospitalApi dataHelper = (HospitalApi) new BaseApi()
			.resolveApi(ApiType.NONE);
	/**
	 * Holds the Area objects behind the rows shown; onItemClick looks up the clicked position here
	 * to get the uid.
	 */
	private List<Area> areas = new ArrayList<Area>();
	private List<String> areaNames = new ArrayList<String>();
	Intent intent;
	private Call areaRequest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area);
		initViews();
		LogManager.logVerbose(logTag, "--------1");
		loadAreas();
	}

	/**
	 * A null or empty result means nothing is cached, so only then is the loading dialog shown;
	 * otherwise cached rows are displayed while the refresh request runs.
	 */
	private void loadAreas() {
		List<Area> areaList = AreaDao.findAll(this);
		LogManager.logVerbose(logTag, "--------2");
		if (areaList == null || areaList.size() == 0) {
			LogManager.logVerbose(logTag, "--------3");
			showLoadingDialog(this);
			requestAreas();
		} else {
			refreshAreaList();
			requestAreas();
		}

	}

	private void refreshAreaList() {
		// Posted through mainHandler because the network callback calls this from outside the UI
		// thread, and the adapter and list view are touched here.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				areas.clear();
				String selectWhere="type=0";
//				用type为"0"表示父成分
				List<Area> areaTable = AreaDao.findList(ChooseArea.this,
						selectWhere, null, false);
				areas.addAll(areaTable);
				List<String> areaNameList = new ArrayList<String>(areas.size());
				for (Area area : areaTable) {
					areaNameList.add(area.name);
				}
				// Refills the existing areaNames list instead of replacing it, because the adapter
				// was built on that list object and would otherwise keep showing the old one.
				areaNames.clear();
				areaNames.addAll(areaNameList);
				if (areaAdapter == null) {
					areaAdapter = new ArrayAdapter<String>(ChooseArea.this,
							R.layout.item_area, areaNames);
					areaAdapter.notifyDataSetChanged();
					areaListView.setAdapter(areaAdapter);
				} else {
					areaAdapter.notifyDataSetChanged();
				}

			}
		});
	}
	
	private void requestAreas() {
		// Cancelling first stops an older response from also rewriting the table after this one.
		cancelAreaRequest();
		areaRequest=dataHelper.getAreaDetail(this, "0",new HttpCallback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				 dismissLoadingDialog();
				// Every stored area, of both levels, is deleted before the body is read or
				// checked.
				List<Area> deleteArea=AreaDao.findAll(ChooseArea.this);
				if(deleteArea!=null){
					AreaDao.deleteAll(ChooseArea.this, deleteArea);
				}
				LogManager.logVerbose(logTag, "获取地区信息请求成功 response: "
						+ response.toString());
				// An OkHttp response body can be read only once, so the text is kept in body and
				// reused for logging and parsing.
				String body=response.body().string();
				LogManager.logVerbose(logTag, "获取地区信息请求成功2 response: "
						+  body);
				try {
					if (response.isSuccessful() && JsonParseUtil.isStatusOk( body)) {
						JSONObject jsonObject=new JSONObject(body);
						jsonObject.getString("data");
						
						 JSONArray dataArray = jsonObject
							.getJSONArray("data");
						LogManager.logVerbose(logTag, "广告轮播请求成功4 dataArray: "
								+  dataArray.toString());
						for (int i = 0; i < dataArray.length(); i++) {

							Area itemArea = JsonParseUtil
									.parseArea((JSONObject) dataArray.opt(i));
							// refreshAreaList filters on type 0, so rows inserted without it would
							// not appear.
							itemArea.setType(0);
							AreaDao.insert(ChooseArea.this, itemArea);

						}
						refreshAreaList();
					}
					// Checked apart from the success branch, so a redirect status sends the user
					// to login even when the HTTP code is not 2xx.
					if (JsonParseUtil.isStatusRedirect(body)) {
						setUserState(1);
						restartToLogin(ChooseArea.this);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				LogManager.logVerbose(logTag,
					"获取地区信息请求失败 request: " + arg0.toString());
		dismissLoadingDialog();
				
			}
		});
	}

	private void cancelAreaRequest() {

		if (areaRequest != null && !areaRequest.isCanceled()) {

			areaRequest.cancel();
		}

	}

	public void initViews() {

		findViewById(R.id.backBtn).setOnClickListener(this);
		areaListView = (ListView) findViewById(R.id.area_listview);
		areaListView.setOnItemClickListener(this);

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * arg2 is the list position, used to index areas; request code 11 is the one onActivityResult
	 * matches.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
		intent = new Intent(this, ChooseArea2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("areaid", areas.get(arg2).getUid());
		startActivityForResult(intent, 11);

	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * ChooseArea2 returns code 12 with the chosen area. It is forwarded as RESULT_OK with the same
	 * extras, and this screen closes too. Other results, such as pressing back there, leave this
	 * list open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11 && resultCode == 12) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
}
