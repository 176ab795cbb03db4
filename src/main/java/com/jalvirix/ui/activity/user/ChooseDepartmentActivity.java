/*
 * Two-level department picker for one hospital. The first list shows top departments (parentid 0)
 * and the second shows the children of the selected one; choosing a child, or a department with no
 * children, opens DoctorActivity. Lists come from DepartmentDao first. Two server requests, one
 * for the department tree and one for the last department used, are both answered by this class's
 * onResponse, which tells them apart by request URL. The tree replaces the hospital's stored
 * departments. The last department is saved to shared preferences and shown as a shortcut.
 * pendingRequests keeps the latest call per URL for cancelling.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.SubAreaAdapter;
import com.jalvirix.ui.activity.user.registration.DoctorActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 选择科室界面
public class ChooseDepartmentActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, HttpCallback {
	private static final String TAG = "ChooseDepartmentActivity";


	/**
	 * Key stems; the stored key is the active user's uid, then the stem, then hospitalId, so uid 7
	 * and hospital 3 give "7last_department_name3", keeping choices apart per user and hospital.
	 */
	private static final String KEY_LAST_DEPARTMENT_NAME = "last_department_name";
	private static final String KEY_LAST_DEPARTMENT_ID = "last_department_id";

	private static final int MSG_DEPARTMENTS = 1;
	private static final int MSG_SUB_DEPARTMENTS = 2;

	/**
	 * onResponse matches the request's URL string against these constants exactly, so a response
	 * is handled only when its URL equals one of them.
	 */
	private static final String URL_GET_DEPARTMENT = ApiUrls.getRegDepartmentListUrl;
	private static final String URL_GET_LAST_DEPARTMENT = ApiUrls.getLatestRegDepartmentUrl;

	private int hospitalId;
	/**
	 * Children of the selected top department, read by the MSG_SUB_DEPARTMENTS branch and by
	 * onItemClick to decide whether to open DoctorActivity at once.
	 */
	private List<Department> subDepartments = new ArrayList<Department>();
	private List<Department> topDepartments = new ArrayList<Department>();

	private Call registrationCall;
	/**
	 * Maps each URL to its latest call; an entry is replaced, not removed, when a new call for the
	 * same URL starts.
	 */
	private Map<String, Call> pendingRequests = new HashMap<String, Call>();

	private ListView mainListView;
	private ListView subListView;
	private SubAreaAdapter departmentAdapter;
	private String label;
	/**
	 * Built during construction on the main thread, so messages run there; each message builds a
	 * fresh adapter over the current list.
	 */
	private Handler departmentListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DEPARTMENTS) {
				departmentAdapter = new SubAreaAdapter(ChooseDepartmentActivity.this,
						topDepartments, R.drawable.list_item_tv_selector);
				// Preselects the first top department, or -1 when the list is empty, matching the
				// children that loadTopDepartments loads for that same first entry.
				int selctedId = topDepartments.isEmpty() ? -1
						: topDepartments.get(0).did;
				departmentAdapter.setSelectedId(selctedId);
				mainListView.setAdapter(departmentAdapter);
			}
			if (msg.what == MSG_SUB_DEPARTMENTS) {
				SubAreaAdapter subAdapter = new SubAreaAdapter(
						ChooseDepartmentActivity.this, subDepartments,
						R.drawable.list_item_selector);
				subListView.setAdapter(subAdapter);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_department);
		CommonUtils.consumeFirstRunFlag(this);
		// hospitalId and label are read first because the preference keys and requestDepartments'
		// choice of id depend on them, and the list views must exist before loadTopDepartments
		// touches them.
		readHospitalId();
		label = getIntent().getStringExtra("label");
		initListViews();
		initPlaceholders();
		showLastDepartment();
		loadTopDepartments();
		requestLastDepartment();
		requestDepartments();
	}

	private boolean isLabel(String tag) {
		return label == null ? false : label.equals(tag);
	}

	private void initPlaceholders() {

	}

	private void clearPlaceholders() {

	}

	private void showHospitalName() {
		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("hospital_name"));
	}

	private void readHospitalId() {
		hospitalId = getIntent().getIntExtra("hospital_id", 0);
	}

	private void initListViews() {
		mainListView = (ListView) findViewById(R.id.department_listview_1);
		subListView = (ListView) findViewById(R.id.department_listview_2);
		mainListView.setOnItemClickListener(this);
		subListView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls cancelled before they complete report to onFailure, which only logs and closes the
		// dialog.
		cancelAllPendingRequests();
		dismissLoadingDialog();
		clearPlaceholders();
	}

	private void loadTopDepartments() {
		// runOnUiThread runs the body at once when called from onCreate and posts it when the
		// caller is on another thread; the body changes list views through loadSubDepartments.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String where = "parentid='0'" + " AND  hospitalId='"
						+ hospitalId + "'";
				List<Department> departmentlList = DepartmentDao
						.findDepartmentList(ChooseDepartmentActivity.this, where, null,
								false);

				// A null result changes nothing and leaves the previous lists in place; an empty
				// list clears topDepartments and still posts the rebuild.
				if (departmentlList != null) {
					topDepartments.clear();
					topDepartments.addAll(departmentlList);

					if (!departmentlList.isEmpty()) {
						// 单引号需转义，否则名称会破坏查询语句
						String where2 = "departmentName='"
								+ String.valueOf(departmentlList.get(0).departmentName).replace("'", "''") + "'"
								+ " AND  hospitalId='" + hospitalId + "'";
						// The first top department is fetched again by name to get its did, whose
						// children fill the second list.
						Department department = DepartmentDao.findDepartment(ChooseDepartmentActivity.this, where2, null, false);
						if (department != null) {
							loadSubDepartments(department.did);
						}
					}

					departmentListHandler.sendEmptyMessageDelayed(MSG_DEPARTMENTS, 0);
				}
			}
		});
	}

	/**
	 * Clears subDepartments before querying, so an empty result leaves it empty, which onItemClick
	 * reads right after to treat the department as a leaf; the second list is hidden in that case.
	 */
	private void loadSubDepartments(int pid) {
		String where = "parentid='" + pid + "'" + " AND  hospitalId='"
				+ hospitalId + "'";
		List<Department> departmentlList = DepartmentDao
				.findDepartmentList(this, where, null, false);
		subDepartments.clear();
		if (departmentlList != null && departmentlList.size() > 0) {
			subDepartments.addAll(departmentlList);
			subListView.setVisibility(View.VISIBLE);
			departmentListHandler.sendEmptyMessageDelayed(MSG_SUB_DEPARTMENTS, 0);
		} else {
			subListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each data entry is a top department carrying its children as JSON text in subDepartment;
	 * every row gets this hospitalId, and each child gets its parent's did as parentid. A parent
	 * with did 5 whose text lists two children yields three rows: 5, and two with parentid 5. The
	 * local subDepartments shadows the field, so the shown lists change only when
	 * loadTopDepartments runs afterwards.
	 */
	private void parseDepartments(String body) {
		List<Department> parentDepartments = new ArrayList<Department>();
		List<Department> subDepartments = new ArrayList<Department>();

		JSONObject jsonObject = JsonParseUtil.parseJsonObject(body);
		JSONArray dataArray = jsonObject.optJSONArray("data");
		int pid = hospitalId;
		String delWhere = "hospitalId='" + pid + "'";
		DepartmentDao.deleteDepartmentWhere(this, delWhere);

		for (int i = 0; i < dataArray.length(); i++) {
			Department department = JsonParseUtil.parseDepartment(dataArray
					.optJSONObject(i));
			parentDepartments.add(department);
		}

		for (Department parentDepartment : parentDepartments) {
			parentDepartment.hospitalId = pid;
			LogManager.logDebug(TAG, " department.subDepartment : "
					+ parentDepartment.subDepartment);
			JSONArray subArray = JsonParseUtil
					.parseJsonArray(parentDepartment.subDepartment);
			for (int i = 0; i < subArray.length(); i++) {
				Department subDepartment = JsonParseUtil
						.parseDepartment(subArray.optJSONObject(i));
				subDepartment.parentid = parentDepartment.did;
				subDepartment.hospitalId = pid;
				subDepartments.add(subDepartment);
			}
		}

		DepartmentDao.saveDepartmentList(this, parentDepartments);

		DepartmentDao.saveDepartmentList(this, subDepartments);
	}

	/**
	 * For the today and order registration labels, the request carries the pkregHospitalId of the
	 * hid row, and no request is sent when that row is missing; any other label sends hospitalId
	 * as text.
	 */
	private void requestDepartments() {
		showLoadingDialog(this);

		String pkregHospitalId = hospitalId + "";
		cancelPendingRequest(URL_GET_DEPARTMENT);
		RegistrationApi2 api = (RegistrationApi2) new BaseApi()
				.resolveApi(ApiType.REGISTRATION);
		if (isLabel(getString(R.string.today_registration))
				|| isLabel(getString(R.string.order_registration))) {
			Hospital ss = HospitalDao.findHospital(this, "hid=" + pkregHospitalId,
					null, false);
			if (ss != null) {

				pkregHospitalId = ss.pkregHospitalId;

				registrationCall =api.requestHospitalUrl(this,
						URL_GET_DEPARTMENT, pkregHospitalId, this);
				pendingRequests.put(URL_GET_DEPARTMENT, registrationCall);

			}
		} else {
			registrationCall =api.requestHospitalUrl(this, URL_GET_DEPARTMENT,
					pkregHospitalId, this);
			pendingRequests.put(URL_GET_DEPARTMENT, registrationCall);
		}

	}

	private void requestLastDepartment() {
		showLoadingDialog(this);
		cancelPendingRequest(URL_GET_LAST_DEPARTMENT);
		String pkregHospitalId = hospitalId + "";
		RegistrationApi2 api = (RegistrationApi2) new BaseApi()
				.resolveApi(ApiType.REGISTRATION);
		Call lastRegistrationcCall = api.requestHospitalUrl(this,
				URL_GET_LAST_DEPARTMENT, pkregHospitalId, this);
		pendingRequests.put(URL_GET_LAST_DEPARTMENT, lastRegistrationcCall);
	}

	private void cancelPendingRequest(String url) {
		Call requestCall = pendingRequests.get(url);
		if (requestCall != null && !requestCall.isCanceled()) {
			requestCall.cancel();
		}
	}

	protected void cancelAllPendingRequests() {
		for (Call call : pendingRequests.values()) {
			if (call != null && !call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * The shortcut row is only ever shown here, never hidden, and gets its click listener at the
	 * same time, so onClick's layout_last case works only after a name is saved.
	 */
	private void showLastDepartment() {
		final String department_name = getLastDepartmentName(KEY_LAST_DEPARTMENT_NAME);
		if (!TextUtils.isEmpty(department_name )) {

			findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_last).setOnClickListener(this);
			((TextView) findViewById(R.id.tv_last_hos)).setText(department_name);
		}
	}

	private void saveLastDepartment(String keyId, String keyName, long id,
			String name) {
		
			UserAccount superAccount = StatefulEntityDao.findOneActive(this);
			// commit writes synchronously; id and name go under keys built as described at
			// KEY_LAST_DEPARTMENT_NAME.
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putLong(superAccount.uid + keyId+hospitalId, id)
					.putString(superAccount.uid + keyName + hospitalId,
							name).commit();
		
	}

	private String getLastDepartmentName(String keyName) {
			UserAccount superAccount = StatefulEntityDao.findOneActive(this);
			return PreferenceManager.getDefaultSharedPreferences(this)
					.getString(superAccount.uid + keyName+hospitalId, "");
		
	}

//	读取上次选择的科室id
	private Long getLastDepartmentId(String keyId) {

			UserAccount superAccount = StatefulEntityDao.findOneActive(this);
			return PreferenceManager.getDefaultSharedPreferences(this)
					.getLong(superAccount.uid + keyId + hospitalId, -1);
	}

	private static final int REQUEST_DOCTOR = 101;

	private void openDoctorActivity(long department_id) {
		Intent intent = new Intent(this, DoctorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("label", label);
		intent.putExtra("hospital_id", hospitalId);
		intent.putExtra("department_id", department_id);
		startActivityForResult(intent, REQUEST_DOCTOR);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// The row id is treated as the department did, serving as both the selection key and the
		// parent for loadSubDepartments. A top department with no children opens DoctorActivity
		// directly.
		if (parent.getId() == R.id.department_listview_1) {
			if (departmentAdapter != null) {
				departmentAdapter.setSelectedId((int) id);
			}
			LogManager.logDebug(TAG, " item id : " + id + " position : "
					+ position);

			loadSubDepartments((int) id);
			if (subDepartments.size() <= 0) {
				openDoctorActivity((long) (int) id);
			}

		}else if (parent.getId() == R.id.department_listview_2) {
			openDoctorActivity((long) (int) id);
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		LogManager.logError(TAG, " get departments error!");
		dismissLoadingDialog();
	}

	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		dismissLoadingDialog();
		String body = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + body);
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
			// The request URL string selects the branch; a successful response for any other URL
			// is ignored.
			if (response.request().url().toString().equals(URL_GET_DEPARTMENT)) {
				LogManager.logDebug(TAG, " onResponse : URL_GET_DEPARTMENT " + body);
				// Stores the new tree and then rereads it, so the lists come from the table, not
				// from the parsed objects.
				parseDepartments(body);
				loadTopDepartments();
			} else if (response.request().url().toString()
					.equals(URL_GET_LAST_DEPARTMENT)) {
				LogManager.logDebug(TAG, " onResponse : URL_GET_LAST_DEPARTMENT " + body);
				JSONObject jsonObject = JsonParseUtil.parseJsonObject(body);
				// data holds the department as nested JSON text, parsed a second time; when that
				// yields null nothing is saved, but the shortcut is still refreshed from what was
				// stored before.
				String data = jsonObject.optString("data");
				jsonObject = JsonParseUtil.parseJsonObject(data);
				if (jsonObject != null) {
					saveLastDepartment(KEY_LAST_DEPARTMENT_ID,
							KEY_LAST_DEPARTMENT_NAME,
							jsonObject.optLong("departmentid"),

							jsonObject.optString("departmentname"));
				}
				departmentListHandler.post(new Runnable() {

					@Override
					public void run() {
						showLastDepartment();
					}
				});

			}
		} else {
			// When no offline dialog is shown, the body's msg is toasted, or an empty string when
			// parsing gives null.
			if (!showOfflineDialogIfNeeded(body)) {
				JSONObject jsonObject = JsonParseUtil.parseJsonObject(body);
				String message = jsonObject != null ? jsonObject
						.optString("msg") : "";
				showToastStr(this, message, true);
			}
		}

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {

		case R.id.layout_last:
			openDoctorActivity(getLastDepartmentId(KEY_LAST_DEPARTMENT_ID));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DOCTOR && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Orders strings by their pinyin spelling: each character contributes all its readings, and
	 * characters with none, such as letters, digits and punctuation, contribute nothing, so "科"
	 * and "A科" compare equal. Objects that are not strings throw ClassCastException.
	 */
	@SuppressWarnings("rawtypes")
	static class PinyinComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareByPinyin((String) o1, (String) o2);
		}

		public int compareByPinyin(String str1, String str2) {

			return toPinyin(str1).compareTo(toPinyin(str2));
		}

		private String toPinyin(String s) {
			StringBuilder py = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(s.charAt(i));
				if (pinyins != null && pinyins.length > 0) {
					for (String p : pinyins) {
						py.append(p);
					}
				}
			}
			return py.toString();
		}
	}

}
