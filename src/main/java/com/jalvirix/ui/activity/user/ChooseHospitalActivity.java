/*
 * Shows a list of hospitals for the user to pick, and the "label" intent extra decides which local
 * filter, which last-used caption and which next screen apply. onCreate reads "label" and "extra",
 * resolves cityId, shows the last-used hospital from the local table, then sends a last-hospital
 * request and either a city hospital-list request (order registration label) or a nearby-hospitals
 * request. Every response goes through onResponse, which tells requests apart by URL, writes the
 * results into the local tables and then rebuilds the list from the database in loadHospitalList
 * on mainHandler. pendingRequests holds the in-flight Call per URL so a repeat request cancels the
 * earlier one and onDestroy cancels them all. Picking a hospital either returns a result or opens
 * the next screen, and a RESULT_OK from those screens finishes this one with RESULT_OK as well.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.LastHospitalDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.LastHospital;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.ui.adapter.HospitalAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.activity.records.ObtainRecordActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseHospitalActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, HttpHelper.HttpCallback {

	public static final String TAG = ChooseHospitalActivity.class.getSimpleName();

	/**
	 * Request codes matched in onActivityResult; RESULT_OK from the query-type or department
	 * screens, or from request code 101, also finishes this screen with RESULT_OK.
	 */
	private static final int REQUEST_CHOOSE_AREA = 10;
	private static final int REQUEST_QUERY_TYPE = 14;
	private static final int REQUEST_CHOOSE_DEPARTMENT = 15;
	/**
	 * These URLs are both the keys of pendingRequests and the strings onResponse compares with the
	 * full request URL, so a response whose URL matches none of them falls into the generic else
	 * branch there.
	 */
	protected static final String REQUEST_ALL_HOSPITALS = ApiUrls.ALL_HOSPITALS;

	private static final String REQUEST_LAST_HOSPITAL = ApiUrls.LAST_HOSPITAL;
	private static final String REQUEST_HOSPITAL_LIST = ApiUrls.HOSPITAL_LIST;

	/**
	 * One Call per URL key; cancelPendingRequest removes an entry before cancelling it, while
	 * cancelAllPendingRequests cancels without removing.
	 */
	private Map<String, Call> pendingRequests = new HashMap<String, Call>();
	/**
	 * City id, -1 (no city: every hospital) unless a numeric "extra", a located area or the area
	 * picker sets one.
	 */
	private int cityId = -1;
	private TextView locationView; // 区县选择
	private TextView titleView; // 标题
	private ListView hospitalListView;
	private HospitalAdapter hospitalAdapter;

	private List<Hospital> hospitals;

	/**
	 * Serves the last-hospital and city hospital-list requests; the nearby request resolves a
	 * separate MEDICAL api instead.
	 */
	private HospitalApi hospitalRequests = new BaseApi<HospitalApi>()
			.resolveApi(BaseApi.ApiType.NONE);
	private CharSequence label;

	/**
	 * Raw "extra" string; when it is all digits it is taken as a city id, otherwise it names the
	 * caller or carries a value forwarded onward.
	 */
	private String extra;
	private boolean extraIsNumeric;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_hospital);
		initViews();
		// label and extra must be read before resolveCityId and updateLastHospitalView, since both
		// branch on them; the network requests are sent last.
		label = getLabel();
		extra = getExtra();
		extraIsNumeric = isDigits(extra);
		resolveCityId();
		updateLastHospitalView();
		showSkipButton();
		fetchLastHospital();
		refreshHospitals();
	}

	/**
	 * Example: extra "12" gives cityId 12; extra "AddPersonActivity" is not digits, so a located
	 * area's uid is used, or cityId stays -1. The blank check is needed because "[0-9]*" also
	 * matches "", which parseInt would reject.
	 */
	private void resolveCityId() {
		if (extraIsNumeric && !CommonUtils.isBlank((CharSequence) extra)) {
			cityId = Integer.parseInt(extra);
		} else if (LocationHolder.getInstance().area != null) {
			cityId = LocationHolder.getInstance().area.uid;
		}
	}

	private CharSequence getLabel() {
		return getIntent() != null ? getIntent().getCharSequenceExtra("label")
				: "";
	}

	/**
	 * matches() requires the whole string to be digits, so "" counts as numeric and "12a" does
	 * not; the pattern is compiled on every call.
	 */
	public boolean isDigits(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * A null label matches no title, so every label branch in this class is skipped.
	 */
	private boolean isLabel(String titleStr) {
		return label == null ? false : label.equals(titleStr);
	}

	private String getExtra() {
		return getIntent().getStringExtra("extra");
	}

	/**
	 * 实例化view --------------------------------------------------------------
	 * ---
	 */
	private void initViews() {
		this.locationView = (TextView) this.findViewById(R.id.hospital_location);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.hospitalListView = (ListView) this.findViewById(R.id.hospital_listview);

		this.locationView.setOnClickListener(this);
		this.hospitalListView.setOnItemClickListener(this);
		this.findViewById(R.id.backBtn).setOnClickListener(this);

		// The city name from LocationHolder is shown only when non-empty; otherwise the layout's
		// own text stays.
		String location = LocationHolder.getInstance().city;
		if (!TextUtils.isEmpty(location))
			this.locationView.setText(location);

	}

	/**
	 * 显示医院列表或无医院的layout --------------------------------------------------------------
	 * ---
	 */
	private void updateListVisibility() {
		// Runs on mainHandler so that callbacks from network threads can touch views safely.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// A null or empty hospitals field hides the list and shows the unsupported layout
				// instead.
				if (hospitals == null || hospitals.isEmpty()) {
					findViewById(R.id.hospital_listview).setVisibility(View.GONE);
					findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.hospital_listview).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * 刷新数据 --------------------------------------------------------------
	 * ---
	 */
	private void refreshHospitals() {
		// The loading dialog is dismissed in onResponse or onFailure.
		showLoadingDialog(this);
		if (isLabel(getString(R.string.order_registration))) {
			// Example: cityId 5 is sent as "5"; the no-city value -1 is sent as an empty string.
			String cityIdMsg = cityId == -1 ? "" : String.valueOf(cityId);
			fetchHospitalsOfCity(cityIdMsg);
		} else {
			fetchNearbyHospitals();
		}
	}

	private void showSkipButton() {
		// The skip button appears only when extra equals this literal; tapping it returns
		// RESULT_OK with no hospital chosen.
		if (getExtra().equals("AddPersonActivity")) {
			TextView tv_skip = (TextView) this.findViewById(R.id.tv_skip);
			tv_skip.setOnClickListener(this);
			tv_skip.setVisibility(View.VISIBLE);
		}
	}

	private void fetchLastHospital() {
		// A new last-hospital request replaces any still pending, so only one is in flight.
		cancelPendingRequest(REQUEST_LAST_HOSPITAL);
		Call call = hospitalRequests.postRequest(this, REQUEST_LAST_HOSPITAL,
				this);
		pendingRequests.put(REQUEST_LAST_HOSPITAL, call);
	}

	// 更新最近使用医院的显示view
	private void updateLastHospitalView() {
		// The row gets its click listener only when a name exists for the current label; the
		// switch_hospital label hides it, and labels without a branch here leave the layout's
		// visibility unchanged.
		String hospitalName = getLastHospitalName();
		if (!TextUtils.isEmpty(hospitalName)) {
			findViewById(R.id.layout_last).setOnClickListener(this);
			TextView tv_last_hos = (TextView) findViewById(R.id.tv_last_hos);
			TextView tv_last = (TextView) findViewById(R.id.tv_last);
			tv_last_hos.setText(hospitalName);
			if (isLabel(getString(R.string.report_scan))
					|| isLabel(getString(R.string.report_phone_scan))
					|| isLabel(getString(R.string.report_medical_card))
					|| isLabel(getString(R.string.report_sfz_card))) {
				tv_last.setText(R.string.last_choose_hospital);
				findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			} else if (isLabel(getString(R.string.medical_report))) {
				tv_last.setText(R.string.last_order_organization);
				findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			} else if (isLabel(getString(R.string.order_registration))) {
				tv_last.setText(R.string.last_order_hospital);
				findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			} else if (isLabel(getString(R.string.report_remaind))) {
				tv_last.setText(R.string.last_choose_hospital);
				findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			} else if (isLabel(getString(R.string.switch_hospital))) {
				findViewById(R.id.layout_last).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void reloadHospitalList() {
		loadHospitalList();
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.layout_last:
			// Both values come from the same stored row for the current label; the id must be a
			// decimal integer for parseInt.
			String id = getLastHospitalId();
			String name = getLastHospitalName();
			if (id != null && name != null)
				onHospitalChosen(Integer.parseInt(id), name);
			break;
		case R.id.hospital_location:
			openAreaChooser();
			break;
		case R.id.tv_skip:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	public void openAreaChooser() {
		Intent intent = new Intent(this, ChooseArea.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CHOOSE_AREA);
	}

	/**
	 * The database query runs inside a mainHandler post, so the adapter and the hospitals field
	 * are updated on the handler's thread.
	 */
	private void loadHospitalList() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				List<Hospital> list = null;
				String selection;
				// Example: cityId 3 gives cityId='3'; the label branches below then add capability
				// flags such as isorder='1'.
				selection = "cityId=" + "'" + cityId + "'";

				if (isLabel(getString(R.string.report_scan))) {
					selection = selection + " AND (ismedicalcard='1' OR isMobile='1')";
				} else if (isLabel(getString(R.string.report_phone_scan))) {
					selection = selection
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1')";
				} else if (isLabel(getString(R.string.report_medical_card))) {
					selection = selection
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1')";
				} else if (isLabel(getString(R.string.report_sfz_card))) {
					selection = selection
							+ " AND (ismedicalcard='1' OR isbarcode='1' OR isMobile='1' OR isidcard='1')";
				} else if (isLabel(getString(R.string.pick_hospital))) {
					selection = selection + " AND isbarcode='1'";
				} else if (isLabel(getString(R.string.medical_report))) {
					// These two labels rebuild the selection with the flag clause placed
					// differently, giving the same city filter plus their flags.
					selection = "ischeckup='1' AND " + "cityId=" + "'"
							+ cityId + "'";
				} else if (isLabel(getString(R.string.report_remaind))) {
					selection = "(ismedicalcard='1' OR isbarcode='1' OR isMobile='1')"
							+ " AND " + "cityId=" + "'" + cityId + "'";
				} else if (isLabel(getString(R.string.order_registration))) {
					selection = selection + " AND isorder='1'";
				}
				// With cityId -1 and a label other than order_registration or medical_report,
				// every stored hospital is listed and the selection is ignored. With cityId -1 and
				// medical_report, neither branch runs, so list stays null and the unsupported
				// layout shows.
				if (cityId == -1
						&& !isLabel(getString(R.string.order_registration))
						&& !isLabel(getString(R.string.medical_report))) {
					list = HospitalDao.findAllHospitals(ChooseHospitalActivity.this);
				} else if (cityId != -1
						|| cityId == -1
						&& isLabel(getString(R.string.order_registration))) {
					list = HospitalDao.findHospitalList(ChooseHospitalActivity.this, selection, null, false);
				}

				// 缓存当前城市的医院数据
				hospitals = list;
				// An empty result still replaces the hospitals field but leaves the adapter's old
				// rows; updateListVisibility then hides the list.
				if (list != null && !list.isEmpty()) {

					// The adapter is created on the first non-empty result and reused after that.
					if (hospitalAdapter == null) {
						hospitalAdapter = new HospitalAdapter(
								ChooseHospitalActivity.this, list);
						hospitalListView.setAdapter(hospitalAdapter);
					} else {
						hospitalAdapter.setHospitals(list);
						hospitalAdapter.notifyDataSetChanged();
					}
				}
				updateListVisibility();
			}
		});
	}

	/**
	 * 获取城市内的医院信息
	 * 
	 * @param cityId
	 */
	private void fetchHospitalsOfCity(String cityId) {
		// Cancels any city-list request still pending so an older response cannot overwrite the
		// newer city's rows.
		cancelPendingRequest(REQUEST_HOSPITAL_LIST);
		showLoadingDialog(this);
		Call call = hospitalRequests.getHospitalInfo(this, cityId, this);
		pendingRequests.put(REQUEST_HOSPITAL_LIST, call);
	}

	/**
	 * 获取附近的医院信息 用当前的经纬度获取周边医院
	 */
	protected void fetchNearbyHospitals() {
		// Uses the located longitude and latitude; responses are matched in onResponse by
		// REQUEST_ALL_HOSPITALS.
		cancelPendingRequest(REQUEST_ALL_HOSPITALS);
		LocationHolder location = LocationHolder.getInstance();
		if (location == null) {
			location.longitude = 0;
			location.latitude = 0;
		}

		RegistrationApi api = new BaseApi<RegistrationApi>()
				.resolveApi(BaseApi.ApiType.MEDICAL);

		Call call = api.getNearbyHospitals(this, location.longitude,
				location.latitude, this);
		pendingRequests.put(REQUEST_ALL_HOSPITALS, call);
	}

	// 获取最近使用医院的名称
	private String getLastHospitalName() {
		String name = null;
		String selection;
		// The last-hospital table is keyed by the active account's uid; onResponse deletes before
		// saving, so at most one row per uid is written there.
		String uid = StatefulEntityDao.findOneActive(this).uid;
		selection = "uid=" + "'" + uid + "'";
		LastHospital lastHospital = LastHospitalDbHelper.find(this, selection,
				null, false);
		if (lastHospital != null) {
			if (isLabel(getString(R.string.report_scan))
					|| isLabel(getString(R.string.report_phone_scan))
					|| isLabel(getString(R.string.report_medical_card))
					|| isLabel(getString(R.string.report_sfz_card))) {
				// A name is returned only when the matching id is non-empty, whereas
				// getLastHospitalId returns the id field as it is; both methods must use the same
				// label branches so id and name pair up.
				if (!TextUtils.isEmpty(lastHospital.queryHospitalId)) {
					name = lastHospital.queryHospitalName;
				}
			} else if (isLabel(getString(R.string.report_remaind))) {
				if (!TextUtils.isEmpty(lastHospital.remindHospitalId)) {
					name = lastHospital.remindHospitalName;
				}
			} else if (isLabel(getString(R.string.medical_report))) {
				if (!TextUtils.isEmpty(lastHospital.physicalHospitalId)) {
					name = lastHospital.physicalHospitalName;
				}
			} else if (isLabel(getString(R.string.order_registration))) {
				if (!TextUtils.isEmpty(lastHospital.orderHospitalId)) {
					name = lastHospital.orderHospitalName;
				}
			}
		}
		return name;
	}

	// 获取最近查询结果的hid
	private String getLastHospitalId() {
		String id = null;
		String selection;
		String uid = StatefulEntityDao.findOneActive(this).uid;// 获取active的账户uid
		selection = "uid=" + "'" + uid + "'";
		LastHospital lastHospital = LastHospitalDbHelper.find(this, selection,
				null, false);
		if (lastHospital != null) {
			if (isLabel(getString(R.string.report_scan))
					|| isLabel(getString(R.string.report_phone_scan))
					|| isLabel(getString(R.string.report_medical_card))
					|| isLabel(getString(R.string.report_sfz_card))) {
				id = lastHospital.queryHospitalId;
			} else if (isLabel(getString(R.string.report_remaind))) {
				id = lastHospital.remindHospitalId;
			} else if (isLabel(getString(R.string.medical_report))) {
				id = lastHospital.physicalHospitalId;
			} else if (isLabel(getString(R.string.order_registration))) {
				id = lastHospital.orderHospitalId;
			}
		}
		return id;
	}

	/**
	 * 进入查询类型页面
	 * 
	 * @param position
	 */
	private void openQueryType(int position) {
		// The position parameter holds a hospital hid, not a list index, and it is passed on as
		// "hospital_id".
		Intent intent = new Intent(this, QueryTypeActivity.class);
		intent.putExtra("from", getExtra());
		intent.putExtra("hospital_id", position);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_QUERY_TYPE);
	}

	/**
	 * position is the hospital's hid, coming from onItemClick or from the parsed last-hospital id.
	 */
	private void onHospitalChosen(int position, String name) {
		if (isLabel(getString(R.string.medical_report))) { // 体检报告
			Intent intent = new Intent(this, ObtainRecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("label", getString(R.string.medical_report));
			intent.putExtra("extra", "");
			intent.putExtra("hid", position);
			startActivity(intent);
		} else if (isLabel(getString(R.string.report_remaind))) { // 要取报告登录
			Intent intent = new Intent(this, ObtainRecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("label", getString(R.string.report_remaind));
			LogManager.logDebug(TAG,
					"病历页切换就诊人后传过来的fid="
							+ getIntent().getCharSequenceExtra("extra"));
			// The incoming "extra" is forwarded as it is, unlike the medical_report branch, which
			// sends an empty string.
			intent.putExtra("extra", getIntent().getCharSequenceExtra("extra"));
			intent.putExtra("hid", position);
			startActivity(intent);
		} else if (isLabel(getString(R.string.order_registration))) { // 预约挂号
			Intent intent = new Intent(this, ChooseDepartmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("label", getString(R.string.order_registration));
			intent.putExtra("hospital_id", position);
			intent.putExtra("hospital_name", name);
			// Started for a result so that RESULT_OK from the department screen finishes this
			// screen too.
			startActivityForResult(intent, REQUEST_CHOOSE_DEPARTMENT);
		} else if (isLabel(getString(R.string.pick_hospital))) { // 取药
			// pick_hospital and switch_hospital return the choice to the caller instead of opening
			// a screen.
			Intent intent = new Intent();
			intent.putExtra("hid", position);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (isLabel(getString(R.string.switch_hospital))) { // 切换医院
			Intent intent = new Intent();
			intent.putExtra("hospitalname", name);
			intent.putExtra("hospitalid", position);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else { // 报告单查询
			// Every label not matched above, including a null label, opens the query-type screen.
			openQueryType(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An area result without "areaid" sets cityId to -1, which means no city filter; the list
		// is then fetched again.
		if (requestCode == REQUEST_CHOOSE_AREA && resultCode == RESULT_OK) {
			int cityId = data.getIntExtra("areaid", -1);
			String choosecity = data.getStringExtra("choosecity");
			LogManager.logVerbose(TAG, "**********" + cityId);
			this.cityId = cityId;
			locationView.setText(choosecity);
			refreshHospitals();
		}else if ((requestCode == REQUEST_QUERY_TYPE && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_CHOOSE_DEPARTMENT && resultCode == RESULT_OK)
				|| (requestCode == 101 && resultCode == RESULT_OK)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Cancels every stored Call but leaves the map entries in place.
	 */
	protected void cancelAllPendingRequests() {
		Collection<Call> values = pendingRequests.values();
		Iterator<Call> iterator2 = values.iterator();
		while (iterator2.hasNext()) {
			Call next = iterator2.next();
			// Skips calls for which isCanceled() reports true, so cancel() is not called on them.
			if (next.isCanceled())
				continue;
			next.cancel();
		}
	}

	/**
	 * Removes the entry first, so a later request for the same URL starts with an empty slot.
	 */
	protected void cancelPendingRequest(String path) {
		if (pendingRequests.containsKey(path)) {
			Call call = pendingRequests.remove(path);
			if (!call.isCanceled())
				call.cancel();
		}
	}

	/**
	 * Each parsed hospital is marked isOrder=1 and stamped with the current cityId, then that
	 * city's isOrder 1 rows are deleted before saving, so the table holds only the latest list.
	 * The local list shadows the hospitals field.
	 */
	private void saveHospitalsFromJson(String body) {
		List<Hospital> hospitals = new ArrayList<Hospital>();
		{
			JSONObject jsonObject;
			jsonObject = JsonParseUtil.parseJsonObject(body);
			JSONArray dataArray = jsonObject.optJSONArray("data");
			for (int i = 0; i < dataArray.length(); ++i) {
				JSONObject hospitalJson = dataArray.optJSONObject(i);
				Hospital hospital = JsonParseUtil.parseHospitalSummary(hospitalJson);
				hospital.isOrder = 1;
				hospital.cityId = cityId;
				hospitals.add(hospital);
			}
			String selection;
			selection = "cityId=" + "'" + cityId + "'";
			HospitalDao.deleteHospitalWhereOrder(this, 1, selection);
			HospitalDao.saveHospitalList(this, hospitals);
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		// The hospitals field is left unchanged, so the list or the unsupported layout reflects
		// whatever was last loaded.
		LogManager.logVerbose(TAG, "获取医院名称请求失败 request: " + call.toString());
		dismissLoadingDialog();
		updateListVisibility();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		LogManager.logVerbose(TAG, "获取医院名称请求成功 response: " + response.toString());
		dismissLoadingDialog();
		// An OkHttp body can be read only once, so it is read here into a string before any branch
		// uses it.
		String body = response.body().string();
		try {
			if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
				// Requests are told apart by comparing the full request URL with the constant
				// URLs.
				if (response.request().url().toString().equals(REQUEST_LAST_HOSPITAL)) {
					LastHospital hospital = GsonHelper.parseLastHospital(body);
					if (hospital != null) {
						String selection;
						String uid = StatefulEntityDao.findOneActive(this).uid;
						hospital.uid = uid;
						selection = "uid=" + "'" + uid + "'";
						LastHospital lastHospital = LastHospitalDbHelper.find(this,
								selection, null, false);
						// Delete and then save keeps a single last-hospital row for the account.
						if (lastHospital != null)
							LastHospitalDbHelper.delete(this, lastHospital);
						LastHospitalDbHelper.save(this, hospital);
						// Posted to mainHandler because the view update touches widgets.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								updateLastHospitalView();
							}
						});
					}
				} else if (response.request().url().toString()
						.equals(REQUEST_HOSPITAL_LIST)) {
					saveHospitalsFromJson(body);
					// Saving has to finish before the reload, which reads the freshly written rows
					// back from the database.
					reloadHospitalList();
					updateListVisibility();
				} else if (response.request().url().toString()
						.equals(REQUEST_ALL_HOSPITALS)) {
					LogManager.logDebug(TAG, "获取所有客户医院接口返回实体为=" + body);
					ArrayList<Hospital> hospitals;
					hospitals = GsonHelper.parseHospitals(body);
					LogManager.logDebug(TAG, " hospitals size : " + hospitals.size());
					// Replaces all isOrder 0 rows, the nearby list, without touching the order
					// rows saved per city.
					HospitalDao.deleteHospitalWhereOrder(this, 0, null);
					HospitalDao.saveHospitalList(this, hospitals);
					loadHospitalList();
				} else {
					String selection;
					// Here cityId is unquoted, e.g. cityId=5, unlike the quoted selections used
					// elsewhere.
					selection = "cityId=" + cityId;

					List<Hospital> hospitals = HospitalDao.findHospitalList(this,
							selection, null, false);
					if (hospitals != null)
						HospitalDao.deleteHospitalList(this, hospitals);
					// getJSONArray throws JSONException when "data" is missing; that is caught
					// below after the old rows are already deleted.
					JSONArray dataArray = new JSONObject(body).getJSONArray("data");
					LogManager.logVerbose(TAG, "获取医院名称请求成功3 dataArray: "
							+ dataArray.toString());
					for (int i = 0; i < dataArray.length(); i++) {
						Hospital hospital = JsonParseUtil
								.parseHospital((JSONObject) dataArray.opt(i));
						HospitalDao.saveHospital(this, hospital);
					}
					loadHospitalList();
				}

			} else {
				// When no offline dialog is shown, the server's "msg" field is shown as a toast,
				// or an empty string if the body is not a JSON object.
				if (!showOfflineDialogIfNeeded(body)) {
					String msg = "";
					JSONObject jsonObject = JsonParseUtil.parseJsonObject(body);
					if (jsonObject != null)
						msg = jsonObject.optString("msg");
					showToastStr(this, msg, true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Pending calls are cancelled before super.onDestroy so their callbacks do not arrive
		// after teardown.
		cancelAllPendingRequests();
		dismissLoadingDialog();
		super.onDestroy();
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// position indexes the hospitals field, which loadHospitalList sets together with the
		// adapter's list, so the two stay aligned.
		Hospital hospital = hospitals.get(position);
		// All stored preferences are cleared before the chosen hospital's code and name are saved.
		PrefsHelper.clearAll(this);
		PrefsHelper.saveHospital(this, hospital.code, hospital.name);
		this.onHospitalChosen(hospital.hid, hospital.name);
	}
}
