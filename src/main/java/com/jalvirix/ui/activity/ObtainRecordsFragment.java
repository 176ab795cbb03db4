/*
 * Drives the medical-record request screen. The user picks a family member from a paged strip,
 * picks a hospital from a dialog and fills in a phone number, a verification code (only for
 * members not registered by the user) and either a card number or a scanned code before
 * submitting. On view creation it loads members from the local database, builds the pager and
 * posts a configuration request whose response rewrites the hospital, department, member and card
 * tables and then rebuilds the pager through the dispatcher. Every network callback is routed by
 * comparing its request URL against the URL constants. UI changes from those callbacks go through
 * the handler.
 */
package com.jalvirix.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.zxing.CaptureActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.api.ToastUtil;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.DeviceUtils;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnDismissListener;
import com.jalvirix.listener.OnSelectListener;
import com.jalvirix.ui.adapter.IncreaseFragmentAdapter;
import com.jalvirix.ui.adapter.MedicalCardNumAdapter;
import com.jalvirix.ui.adapter.SimpleHospitalAdapter;
import com.jalvirix.ui.activity.records.ObtainRecordResultActivity;
import com.jalvirix.ui.base.BaseFragment;
import com.jalvirix.ui.view.AddFamilyDialog;
import com.jalvirix.ui.view.IncreaseFragment;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取病历页面
 */
public class ObtainRecordsFragment extends BaseFragment implements
		TextWatcher, View.OnClickListener, OnDataChangeListener, OnSelectListener,
		OnDismissListener, HttpHelper.HttpCallback, IncreaseFragment.OnItemActionListener {
	
	/**
	 * Log tag, also passed as the source argument when a saved family member is dispatched as a
	 * data change.
	 */
	private static final String TAG = "ObtainRecordsFragment";
	/**请求二维码的请求码*/
	private static final int REQUEST_CODE_SCAN = 100;
	/**一屏5个子viewpager*/
	private static final int MAX_PAGES = 5;

	/**
	 * These URL constants are matched against the request URL in onFailure and onResponse to
	 * decide which branch handles a callback; the config, verify-code and history URLs also serve
	 * as keys in pendingCalls.
	 */
	private static final String CONFIG_URL = ApiUrls.getAllConfigInfoUrl;
	private static final String ADD_FAMILY_URL = ApiUrls.insertRelativeInfoUrl;
	/**重新获取验证码*/
	private static final String VERIFY_CODE_URL = ApiUrls.getRelativeMobileCodeUrl;
	private static final String HISTORY_URL = ApiUrls.submitMedicalRecordUrl;

	/**
	 * 就诊人view
	 */
	private ViewPager familyPager;

	/**
	 * 二维码扫描程序
	 */
	private Button scanButton;

	/**
	 * 验证码输入框
	 */
	private EditText verifyCodeEdit;

	/**
	 * 扫描二维码布局
	 */
	private LinearLayout scanLayout;
	
	/**
	 * 二维码输入框
	 */
	private EditText scanCodeEdit;

	/**
	 * 获取验证码
	 */
	private Button verifyButton;
	
	/**
	 * Both arrows open a selection dialog in onClick: the hospital arrow opens the hospital list,
	 * the medical arrow opens the current member's cards.
	 */
	private ImageView hospitalArrow, medicalArrow;

	/**
	 * 提交按钮
	 */
	private Button confirmButton;

	/**
	 * 就诊医院输入框
	 */
	private EditText hospitalEdit;

	/**
	 * 获取就诊电话框
	 */
	private EditText phoneEdit;

	/**
	 * 就诊卡号输入框
	 */
	private EditText attendanceCardEdit;

	/**
	 * 验证码布局
	 */
	private LinearLayout verifyLayout;

	/**
	 * 就诊卡布局
	 */
	private LinearLayout attendanceLayout;

	/**
	 * Created along with the fragment and used to post view updates, including those made from
	 * network callbacks.
	 */
	private Handler handler = new Handler();

	/**
	 * After loadFamiliesFromDb this list runs in the same order as pageUrls; saveConfig replaces
	 * it with a new list object, and findFamily searches it.
	 */
	private List<FamilyMember> families = new ArrayList<FamilyMember>();
	private List<Hospital> hospitals = new ArrayList<Hospital>();

	/**
	 * Rebuilt by every setupPager call; onDestroy dereferences it and so relies on onCreateView
	 * having run.
	 */
	private IncreaseFragmentAdapter familyAdapter = null;

	private AddFamilyDialog addFamilyDialog;

	/**
	 * One family-info string per member, built by JsonParseUtil.buildFamilyInfo, handed to the
	 * pager adapter as its items.
	 */
	private List<String> pageUrls = new ArrayList<String>();

	/**
	 * Issues the config, verify-code and record requests, with this fragment as the callback.
	 */
	private RegistrationApi medicalApi = (RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL);
	/**
	 * Holds at most one call per URL key; starting a new request for a key cancels and replaces
	 * the previous one, and onDestroy cancels whatever is left.
	 */
	private Map<String, Call> pendingCalls = 
			new HashMap<String, Call>();

	/**
	 * Set true on the first tap on a real member and not set back to false anywhere in this class;
	 * both submit checks require it.
	 */
	private boolean hasSelectedFamily = false;

	/**
	 * Null until a member is tapped; submitRecordRequest and openResultPage dereference it, so
	 * submission depends on hasSelectedFamily having been set.
	 */
	private FamilyMember selectedFamily;
	/**
	 * Null until a hospital is picked in the selection dialog; submitRecordRequest then falls back
	 * to a fixed hospital code and the scan field.
	 */
	private Hospital selectedHospital;
	
	/**验证码倒计时*/
	private VerifyCodeTimer verifyCountdown;

	/**
	 * 初始化数据
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this fragment as a data-change listener; onDestroyView removes it again.
		registerEventBus();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		// Inflated with a null parent, so the layout is not attached here; the returned view is
		// attached by the fragment system.
		View view = View.inflate(getActivity(),
				R.layout.fragment_obtain, null);
		LogManager.logDebug(TAG, " onCreateView : " + pageUrls.size());

		bindViews(view);

		// Must run before setupPager, because the new adapter takes pageUrls as its items;
		// refreshPage then needs the adapter that setupPager creates.
		loadFamiliesFromDb();
		
		setupPager();
		refreshPage(families.size() > 0 ? families.get(0) : null);
		
		registerFamilyListener();
		registerUpdateListener();
		registerRefreshListener();
		
		// Runs after the pager is built from cached data; a successful reply replaces that data
		// and triggers a rebuild through onDismiss.
		fetchConfig();

		return view;
	}

	private void bindViews(View view) {
		familyPager = (ViewPager) view.findViewById(R.id.pager_family);
		scanButton = (Button) view.findViewById(R.id.img_scan_code);
		scanCodeEdit = (EditText) view.findViewById(R.id.edit_input_code);
		verifyButton = (Button) view.findViewById(R.id.erification);
		confirmButton = (Button) view.findViewById(R.id.confirm);
		hospitalEdit = (EditText) view.findViewById(R.id.edit_hospital);
		phoneEdit = (EditText) view.findViewById(R.id.edit_reserved_phone);
		verifyCodeEdit = (EditText) view.findViewById(R.id.edit_erification_code);
		attendanceCardEdit = (EditText) view.findViewById(R.id.edit_attendance_card);
		verifyLayout = (LinearLayout) view.findViewById(R.id.layout_erification);
		attendanceLayout = (LinearLayout) view.findViewById(R.id.layout_attendance);
		scanLayout = (LinearLayout) view.findViewById(R.id.layout_scan);
		hospitalArrow = (ImageView) view.findViewById(R.id.img_hospital_down);
		medicalArrow = (ImageView) view.findViewById(R.id.img_medical_down);

		scanButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		hospitalArrow.setOnClickListener(this);
		medicalArrow.setOnClickListener(this);
		hospitalEdit.setOnClickListener(this);

		scanCodeEdit.addTextChangedListener(this);
		hospitalEdit.addTextChangedListener(this);
		phoneEdit.addTextChangedListener(this);
		verifyCodeEdit.addTextChangedListener(this);
		attendanceCardEdit.addTextChangedListener(this);

		// Pre-fills the phone field with the mobile number of the account row that currentUser
		// finds.
		phoneEdit.setText(currentUser().mobile);
	}

	/**
	 * 清除输入框
	 * @param clear
	 */
	private void resetForm(final boolean clear) {
		// Posted to the handler so it can be called from onResponse as well as from click
		// handlers; clear only decides whether the phone field is emptied, while the rest always
		// returns the form to scan-code mode.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					phoneEdit.setText("");
				}
				cancelCountdown();
				hospitalEdit.setText("");
				verifyCodeEdit.setText("");
				attendanceCardEdit.setText("");
				scanCodeEdit.setText("");
				verifyButton.setEnabled(true);
				verifyButton.setText(R.string.erification_code_obtain);
				attendanceLayout.setVisibility(View.GONE);
				scanLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void cancelPendingCalls() {
		// Cancels the calls but leaves their entries in the map.
		for(Call call : pendingCalls.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}
	
	/**
	 * 取消验证码倒计时
	 */
	private void cancelCountdown() {
		if (verifyCountdown != null) {
			verifyCountdown.cancel();
		}
	}
	
	/**
	 * 重置验证码按钮
	 */
	private void resetVerifyButton() {
		// Posted because it is reached from network failure callbacks; it stops the countdown and
		// makes the button usable again.
		handler.post(new Runnable() {
			@Override
			public void run() {
				cancelCountdown();
				verifyButton.setText(R.string.erification_code_obtain);
				verifyButton.setEnabled(true);
			}
		});
	}
	
	private AddFamilyDialog createAddFamilyDialog() {
		
		FeatureFlags.logLevel = 2;
		
		// On success the listener dismisses the dialog and appends the new member to families; the
		// ADD_FAMILY_URL branches of onResponse later remove the last entry again.
		return new AddFamilyDialog(getActivity(), R.style.activity_dialog,
				this, new AddFamilyDialog.OnFamilyAddListener() {
					
					@Override
					public void onResult(boolean success, FamilyMember newFamily) {
						
						if (success) {
							dismissAddFamilyDialog();
							families.add(newFamily);
						}
					}
				});
	}
	
	private void dismissAddFamilyDialog() {
		
		handler.post(new Runnable() {
			public void run() {
				
				// Inputs are cleared before dismissing, so a reopened dialog starts empty.
				if (addFamilyDialog != null) {
					addFamilyDialog.clearInputs();
					addFamilyDialog.dismiss();
				}
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 销毁页面
	 */
	@Override
	public void onDestroyView() {
		
		// unregisterFamilyListener and unregisterEventBus both remove the same data-change
		// registration, which was added twice, in onCreate and in onCreateView.
		unregisterFamilyListener();
		unregisterUpdateListener();
		unregisterEventBus();
		unregisterRefreshListener();
		super.onDestroyView();
	}

	/**
	 * 回收资源
	 */
	@Override
	public void onDestroy() {

		// Outstanding requests are cancelled first, so their callbacks do not reach a destroyed
		// fragment's views; history calls cancelled this way are ignored in onFailure.
		cancelPendingCalls();
		
		cancelCountdown();
		familyAdapter.clearFragments();
		familyAdapter.unregisterBus();
		familyPager.removeOnPageChangeListener(familyAdapter);
		super.onDestroy();
	}
	
	/**
	 * 就诊人点击监听
	 */
	@Override
    public void onThumbnailClick(View pagerView, View selectedView, String key) {

		LogManager.logDebug(TAG, "onItemClick");

		// A key of "-1" marks the add-member tile; any other key is either a numeric member id or
		// a head-shot URL beginning with "http".
		if (key.equals("-1")) {
			
			addFamilyDialog = createAddFamilyDialog();
			addFamilyDialog.show();
			
		} else {
			hasSelectedFamily = true;
			// 更改选中的图片样式
			familyAdapter.clearFragmentSelection();
			selectedView.setVisibility(View.VISIBLE);
			// 按id或头像地址查找选中的就诊人
			selectedFamily = findFamily(!key.startsWith("http"), key);
			
			// Stores the selected member's info string as the adapter's current key.
			familyAdapter.setCurrentKey(JsonParseUtil.buildFamilyInfo(selectedFamily, null));
			
			// 就诊人为本人时无需输入验证码，否则需要输入验证码
			if (selectedFamily.isRegisteredBySelf == 1) {
				resetForm(false);
				phoneEdit.setText(currentUser().mobile);
				verifyLayout.setVisibility(View.GONE);
			} else {
				resetForm(true);
				verifyLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 就诊人点击事件监听
	 */
	@Override
	public void onTextClick(View view, String key) {
		
		LogManager.logDebug(TAG, " onItemProgressClick : " + key);
	}

	/**
	 * 扫描二维码结果回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the scan request with RESULT_OK fills the code field, from the "result" extra.
		LogManager.logDebug(TAG, "requestCode : " + requestCode
				+ " resultCode : " + resultCode);
		
		// A canceled scan or a missing intent leaves the code field unchanged.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
			
			if (data != null) {
				// 获取扫描得到的二维码图片的内容
				String result = data.getStringExtra("result");
				scanCodeEdit.setText(result);
			}
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	@Instrumented
	public void onClick(View view) {
		// Instrumentation hook, called before the click is handled.
		VdsAgent.onClick(this, view);

		if (view == scanButton) { // 扫描二维码
			startScan();
			
		} else if (view == verifyButton) { // 获取验证码
			
			// A null or empty field becomes "", which the phone pattern below rejects.
			String phone = TextUtils.isEmpty(phoneEdit.getText()) ? "" : phoneEdit.getText().toString();

			// The pattern needs exactly 11 digits: a 1, then a digit from 3 to 9, then nine more;
			// "10000000000" fails on its second digit.
			boolean check = CommonUtils.matchesRegex(phone, "^1[3-9]\\d{9}$");
			
			if (!check) {
				ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right, 0);
			} else { // 获取验证码
				// The countdown starts before the request is sent; the failure branches in
				// onFailure and onResponse stop it through resetVerifyButton.
				verifyCountdown = VerifyCodeTimer.startCountdown(verifyButton);
				
				requestVerifyCode();
			}
		} else if (view == confirmButton) { // 提交
			
			boolean hasHospital = !TextUtils.isEmpty(hospitalEdit.getText()
					.toString()),

			hasPhoneNumber = !TextUtils.isEmpty(phoneEdit.getText().toString()),

			hasVerifyCode = false;

			// 判断是有验证码
			if (verifyLayout.getVisibility() == View.VISIBLE) {
				hasVerifyCode = !TextUtils.isEmpty(verifyCodeEdit.getText()
						.toString());
			} else {
				hasVerifyCode = true;
			}

			boolean hasMedicalCard = false;

			// The card value is read from whichever input is showing: the typed card number in
			// attendance mode, otherwise the scanned code.
			if (attendanceLayout.getVisibility() == View.VISIBLE) {
				hasMedicalCard = !TextUtils.isEmpty(attendanceCardEdit
						.getText().toString());
			} else {
				hasMedicalCard = !TextUtils.isEmpty(scanCodeEdit.getText()
						.toString());
			}

			if (!CommonUtils.matchesRegex(phoneEdit.getText().toString(),
					"^1[3-9]\\d{9}$")) {
				ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right,
						0);
				return;
			}
			String attendanceCardStr = attendanceCardEdit.getText().toString();
			int attendanceCardNum = attendanceCardStr.length();
			String scanCodeStr = scanCodeEdit.getText().toString();
			int scanCodeNum = scanCodeStr.length();
			if (hasMedicalCard) {
				if (attendanceLayout.getVisibility() == View.VISIBLE) {
					// Accepted lengths are 6 to 19 characters: 5 or fewer fails, as does 20 or
					// more.
					if (attendanceCardNum <= 5 || attendanceCardNum >= 20) {
						ToastUtils.showToastRes(getActivity(),
								R.string.toast_attendance_card_edt_error, 0);
						return;
					}
				} 
				if(scanLayout.getVisibility() == View.VISIBLE) {
					if (scanCodeNum <= 5 || scanCodeNum >= 20) {
						ToastUtils.showToastRes(getActivity(),
								R.string.toast_scan_code_edt_error, 0);
						return;
					}
				}
			}
			// The toast here covers the cases the earlier checks let through, such as no member
			// selected or an empty hospital field.
			if (!hasSelectedFamily || !hasHospital || !hasPhoneNumber
					|| !hasVerifyCode || !hasMedicalCard) {

				ToastUtils.showToastRes(getActivity(),
						R.string.toast_input_correct_info, 0);
				return;
			}

			// The result page opens straight away; it does not wait for the record request to
			// answer.
			submitRecordRequest();
			openResultPage();

		} else if (view == hospitalArrow || view == hospitalEdit) {
			
			// Hospitals are read from the database only when the in-memory list is empty, as
			// before the first config reply.
			if (hospitals.isEmpty()) {
				hospitals = loadHospitals();
			}

			Dialog spinner = createSelectDialog(getActivity(), hospitals,
					null, true);
			if (!(spinner instanceof Dialog)) {
				spinner.show();
			} else {
				VdsAgent.showDialog((Dialog)spinner);
			}
			
		} else if (view == medicalArrow) {
			
			List<MedicalCard> cards = new ArrayList<MedicalCard>();

			if (selectedFamily != null) {
				// Matches the selected member's cards for the selected hospital's code, ordered by
				// id; with no member selected the dialog shows an empty list.
				cards = MedicalCardDbHelper.findList(
						getActivity(), "subjection=" + selectedFamily.familyId
								+ " AND hospitalCode='"
								+ selectedHospital.code + "'", "id", false);
			}

			Dialog spinner = createSelectDialog(getActivity(), null, cards,
					false);

			if (!(spinner instanceof Dialog)) {
				spinner.show();
			} else {
				VdsAgent.showDialog((Dialog)spinner);
			}
		}
	}

	/**
	 * 初始化及维护数据适配器
	 */
	private void setupPager() {
		// 解除旧适配器
		if (familyAdapter != null) {
			// The old adapter is detached from the bus and from page changes first, so it no
			// longer receives events after being replaced.
			familyAdapter.unregisterBus();
			familyPager.removeOnPageChangeListener(familyAdapter);
		}
		// MAX_PAGES is the number of member thumbnails shown per pager screen.
		familyAdapter = new IncreaseFragmentAdapter(
				getActivity().getSupportFragmentManager(),
				MAX_PAGES, IncreaseFragment.IncreaseType.INCREASE_OBTAIN, true, true, this, -2);
		
		familyAdapter.registerBus();
		familyAdapter.setItems(pageUrls);
		familyPager.setAdapter(familyAdapter);
		familyPager.addOnPageChangeListener(familyAdapter);
	}

	/**
	 * 加载数据
	 */
	private void loadFamiliesFromDb() {

		UserAccount user = currentUser();
		// With no current account both lists are left as they were.
		if (user == null) {
			return;
		}
		
		String selection = "userID=" + user.getUid();
		
		List<FamilyMember> families = CacheEntityDao.findCacheEntityList(
				getActivity(), selection, "createtime", true);
		
		List<FamilyMember> newFamilies = new ArrayList<FamilyMember>();
		List<String> newPageUrls = new ArrayList<String>();

		for (FamilyMember family : families) {

			LogManager.logDebug(TAG, family.toString());

			String info = JsonParseUtil.buildFamilyInfo(family, null);

			LogManager.logDebug(TAG, " splitString :  " + info);

			// Self-registered members are inserted at the front; database order A, B(self), C
			// gives pages B, A, C, and with two self entries the later one ends up first.
			if (family.isRegisteredBySelf == 1) {
				newPageUrls.add(0, info);
				newFamilies.add(0, family);
			} else {
				newPageUrls.add(info);
				newFamilies.add(family);
			}
		}
		// The lists are emptied and refilled in place, so the fields keep the same list objects.
		pageUrls.clear();
		this.families.clear();
		pageUrls.addAll(newPageUrls);
		this.families.addAll(newFamilies);

		LogManager.logDebug(TAG, " initFamiliesData size : " + pageUrls.size());
	}

	private void refreshPage(FamilyMember info) {
		// A null member leaves the adapter's selection unchanged.
		if (info != null) {
			String item2select = JsonParseUtil.buildFamilyInfo(info, null);
			familyAdapter.setSelectedKey(item2select);
		}
	}

	private List<Hospital> loadHospitals() {
		return HospitalDao.findAllHospitals(getActivity());
	}

	@Override
	public void onFailure(Call call, IOException e) {

		dismissLoading();
		// The URL decides the branch: a verify-code failure restores the button, and a record
		// failure is reported only if the call was not cancelled.
		final String url = call.request().url().toString();
		// 清除倒计时定时器
		if (url.equals(VERIFY_CODE_URL)) {
			resetVerifyButton();
		} else if (url.equals(HISTORY_URL) && !call.isCanceled()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Failure of the record request is reported as code 3, with the URL as
					// the payload.
					CallbackDispatcher.getInstance().dispatchStatusChanged(3, url);
				}
			}, 800);
		}
	}

	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		LogManager.logDebug(TAG, " onResponse : " + response.toString());

		dismissLoading();
		// The body can be read only once, so it is kept as a string for every branch below.
		final String body = response.body().string();
		final String url = response.request().url().toString();
		// Success requires both a successful HTTP status and JsonParseUtil.isStatusOk on the body.
		if (response.isSuccessful() && isResponseOk(body)) {
			
			if (url.equals(CONFIG_URL)) {
				
				saveConfig(body);
				// dispatchDismiss reaches onDismiss, which reloads the pager from the freshly saved
				// data.
				CallbackDispatcher.getInstance().dispatchDismiss();
				
			} else if (url.equals(ADD_FAMILY_URL)) {
				
				JSONObject jsonObject = parseJsonObject(body);
				// The new member is parsed from the "data" object of the reply.
				jsonObject = jsonObject.optJSONObject("data");
				FamilyMember family = JsonParseUtil.parseFamily(jsonObject);
				// Drops the last entry of families. The saved member then reaches the page through
				// dispatchDataChange and a reload from the database. The list must be non-empty here,
				// since remove(-1) would throw.
				families.remove(families.size() - 1);
				//入库：保存就诊人
				CacheEntityDao.saveCacheEntity(getActivity(), family);
				CallbackDispatcher.getInstance().dispatchDataChange(true,
						family, TAG);
				//清空并隐藏弹窗
				dismissAddFamilyDialog();
				
			} else if (url.equals(VERIFY_CODE_URL)) {
				
				// On a verify-code success the body is only parsed; the countdown keeps running.
				parseJsonObject(body);
				
			} else if (url.equals(HISTORY_URL)) {
				
				// The integer "data" field, 0 when missing, is passed as the status code and the
				// raw body as the payload after 800 ms.
				final int exist = parseJsonObject(body).optInt("data");
				
				LogManager.logDebug(TAG, " exsit history : " + exist);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						CallbackDispatcher.getInstance().dispatchStatusChanged(exist, body);
					}
				}, 800);
				// 并清除表单.
				resetForm(true);
			}
			
		} else {
			
			// When the body does not parse as an object, msg stays "" and the generic toasts below
			// are used.
			JSONObject reason = parseJsonObject(body);
			String msg = "";
			if (reason != null) {
				msg = reason.optString("msg");
			}

			// Replies that isRedirectResponse recognizes skip all of the error handling below.
			if (!isRedirectResponse(body)) {
				
				if (url.equals(CONFIG_URL)) {
					if (TextUtils.isEmpty(msg)) {
						LogManager.logDebug(TAG, " get the configuration error. ");
					} else {
						LogManager.logDebug(TAG, msg);
					}
				} else if (url.equals(ADD_FAMILY_URL)) {
					// Drops the last member entry, as on success, then shows the server message or
					// the add-failure text.
					families.remove(families.size() - 1);
					ToastUtil.showServerMessage(body, R.string.toast_add_family_failure);
				} else if (url.equals(VERIFY_CODE_URL)) {
					resetVerifyButton();
					if (TextUtils.isEmpty(msg)) {
						ToastUtils.showToastRes(getActivity(), R.string.toast_get_verication_code_error, 0);
					} else {
						showToastStr(getActivity(), msg, true);
					}
				} else if (url.equals(HISTORY_URL)) {
					// Shows the server message, which may be "" when none was parsed, then reports
					// status 3 with the URL 800 ms later, the same as a network failure.
					showToastStr(getActivity(), msg, true);
	
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CallbackDispatcher.getInstance().dispatchStatusChanged(3, url);
						}
					}, 800);
				}
			}
		}
	}

	@Override
	public void onAdd(final FamilyMember newFamily, String prompt) {
		if (newFamily != null) {
			// A null member is ignored; otherwise the pager is rebuilt with the new member
			// selected.
			reloadFamilyPage(newFamily);
		}
	}

	@Override
	public void onRemove(FamilyMember oldFamily, String prompt) {
		
		// Unlike onAdd, a null member is passed on, and refreshPage then leaves the selection
		// unchanged.
		reloadFamilyPage(oldFamily);
	}

	private void reloadFamilyPage(final FamilyMember family) {
		// Posted so the rebuild runs on the handler's thread; the order matters because the old
		// views and adapter are cleared before the lists are reloaded and a new adapter takes
		// them.
		handler.post(new Runnable() {
			public void run() {
				familyPager.removeAllViewsInLayout();
				familyAdapter.reset();
				loadFamiliesFromDb();
				setupPager();
				refreshPage(family);
			}
		});
	}

	/**
	 * 获取或更新医院系统初始化信息
	 */
	private void fetchConfig() {
		// An earlier config call still in the map is cancelled and removed, so only the latest
		// reply is expected.
		if (pendingCalls.containsKey(CONFIG_URL)) {
			Call call = pendingCalls.remove(CONFIG_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		
		Call call = medicalApi.postRequest(getActivity(), CONFIG_URL, this);
		pendingCalls.put(CONFIG_URL, call);
	}

	/**
	 * 获取验证码
	 */
	private void requestVerifyCode() {

		LogManager.logDebug(TAG, "postGetVerification !");
		
		if (pendingCalls.containsKey(VERIFY_CODE_URL)) {
			Call call = pendingCalls.remove(VERIFY_CODE_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		
		// Any exception while reading the fields or issuing the call is only printed, so no call
		// is stored for the key.
		try {
			String phone = phoneEdit.getText().toString();
			String hospitalName = hospitalEdit.getText().toString();
			Call call = medicalApi.queryRecords(getActivity(), this, phone, hospitalName);
			pendingCalls.put(VERIFY_CODE_URL, call);
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 发起获取就诊记录请求
	 */
	private void submitRecordRequest() {
		
		LogManager.logDebug(TAG, "post get record !");

		// 删除前一次
		if (pendingCalls.containsKey(HISTORY_URL)) {
			Call call = pendingCalls.remove(HISTORY_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}

		try {
			String hospitalName = hospitalEdit.getText().toString(),
					hospitalCode = "0000";
			
			// Without a selected hospital the code falls back to "0000".
			hospitalCode = selectedHospital == null ? "0000" : selectedHospital.code;

			String barCode = "",
					verifyCode = "",
					phone = phoneEdit.getText().toString();
			
			if (selectedHospital == null) {
				barCode = scanCodeEdit.getText().toString();
			} else {
				
				// ismedicalcard is parsed as an integer; 1 sends the typed card number, any other
				// value sends the scanned code.
				if (Integer.parseInt(selectedHospital.ismedicalcard) == 1) {
					barCode =attendanceCardEdit.getText().toString();
				} else {
					barCode = scanCodeEdit.getText().toString();
				}
			}
			// A member whose relationFlag is "0" sends "0000" in place of the typed code.
			verifyCode = selectedFamily.relationFlag.equals("0") ? "0000" : verifyCodeEdit.getText().toString();
			
			Call call = medicalApi.submitBooking(getActivity(), this, 
					phone, hospitalName, hospitalCode, selectedFamily, barCode, verifyCode);
			
			pendingCalls.put(HISTORY_URL, call);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 跳转二维码扫描界面，使用第三方库
	 */
	private void startScan() {

		// Result is delivered to onActivityResult under REQUEST_CODE_SCAN.
		Intent intent = new Intent();
		intent.setClass(getActivity(), CaptureActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}

	private void openResultPage() {

		Intent intent = new Intent();
		intent.setClass(getActivity(), ObtainRecordResultActivity.class);
		// The selected member's id is the only extra handed to the result page.
		intent.putExtra("familyId", selectedFamily.familyId);

		LogManager.logDebug(TAG,
				" start2ObtainRecordResultActivity : " + selectedFamily.familyId);

		startActivity(intent);
	}

	private void setExtraFieldsVisible(boolean visible) {

		// Shows or hides the verify and card-number sections together.
		if (visible) {
			verifyLayout.setVisibility(View.VISIBLE);
			attendanceLayout.setVisibility(View.VISIBLE);
		} else {
			verifyLayout.setVisibility(View.GONE);
			attendanceLayout.setVisibility(View.GONE);
		}
	}

	private boolean isResponseOk(String responseString) throws IOException {
		// Checks the status field of the reply body through JsonParseUtil.isStatusOk.
		return JsonParseUtil.isStatusOk(responseString);
	}

	/**
	 * 解析后台返回的json串
	 * @param jsonString
	 * @return
	 */
	private JSONObject parseJsonObject(String jsonString) {
		// onResponse's error branch handles a null result from this parse.
		return JsonParseUtil.parseJsonObject(jsonString);
	}

	/**
	 * 保存配置信息：1.医院 2.科室 3.就诊人
	 * @param content
	 */
	private void saveConfig(String content) {

		// Reached from onResponse for a successful config reply; it reads the three arrays under
		// "data", rewrites the tables and then swaps the in-memory lists.
		List<Hospital> hospitalNames = new ArrayList<Hospital>();
		List allDepartments = new ArrayList();
		List<FamilyMember> relativeList = new ArrayList<FamilyMember>();

		JSONObject json = parseJsonObject(content);
		JSONObject data = json.optJSONObject("data");

		// 1. 医院列表
		JSONArray hospitals = data.optJSONArray("hospitalconfiglist");
		for (int i = 0; i < hospitals.length(); i++) {
			hospitalNames
					.add(JsonParseUtil.parseHospital(hospitals.optJSONObject(i)));
		}

		// 2. 科室列表
		JSONArray departments = data.optJSONArray("departmentlist");
		for (int i = 0; i < departments.length(); i++) {
			allDepartments.add(JsonParseUtil.parseDepartment(departments
					.optJSONObject(i)));
		}

		// 3. 就诊人列表
		JSONArray relatives = data.optJSONArray("relativelist");
		// For each member, the cards stored under its id are deleted and replaced by the cards
		// parsed from its medicalCardList.
		for (int i = 0; i < relatives.length(); i++) {

			FamilyMember family = JsonParseUtil.parseFamily(relatives
					.optJSONObject(i));
			relativeList.add(family);

			//获取就诊人的就诊卡信息
			List<MedicalCard> newList = MedicalCardDbHelper.findList(getActivity(),
					"subjection=" + family.familyId,
					null, false);

			// 旧的表要删除
			MedicalCardDbHelper.deleteList(getActivity(), newList);

			List<MedicalCard> medicalList = JsonParseUtil
					.parseMedicalCardList(family.medicalCardList,
							family.familyId);
			
			//重新插入就诊卡信息
			MedicalCardDbHelper.saveList(getActivity(), medicalList);
		}
		
		LogManager.logDebug(TAG,
				" hospitalName size : " + hospitalNames.size() + " departments : "
						+ allDepartments.size() + " families size : "
						+ relativeList.size());

		// 保存到数据库
		HospitalDao.deleteAllHospitals(getActivity());
		DepartmentDao.deleteAllDepartments(getActivity());
		
		UserAccount user = currentUser();
		
		String selection = "userID=" + user.getUid();
		List<FamilyMember> families = CacheEntityDao.findCacheEntityList(
				getActivity(), selection, null, false);
		
		CacheEntityDao.deleteCacheEntityList(getActivity(), families);

		HospitalDao.saveHospitalList(getActivity(), hospitalNames);
		DepartmentDao.saveDepartmentList(getActivity(), allDepartments);
		CacheEntityDao.saveCacheEntityList(getActivity(), relativeList);

		// 保存到内存
		this.families = relativeList;
		this.hospitals = hospitalNames;
	}

	private FamilyMember findFamily(boolean idxOrUrl, String thumbnail) {

		LogManager.logDebug(TAG, " interactFamilies is id  headshotUrl : " + thumbnail);

		FamilyMember ret = null;

		for (FamilyMember family : families) {
			// In id mode the key must parse as an integer; when several members match, the last
			// one wins, and with none the result is null.
			if (idxOrUrl ? family.familyId == Integer.parseInt(thumbnail)
					: family.headShotUrl.equals(thumbnail)) {
				ret = family;
			}
		}

		return ret;
	}

	private UserAccount currentUser() {

		// The current account is the row whose state is 0.
		String selection = "state=0";
		return StatefulEntityDao.findOne(getActivity(), selection, null, false);
	}

	private void registerEventBus() {
		CallbackDispatcher.getInstance().addDataChangeListener(this);
	}

	private void unregisterEventBus() {
		CallbackDispatcher.getInstance().removeDataChangeListener(this);
	}

	public Dialog createSelectDialog(final Context context, final List<Hospital> data,
			final List<MedicalCard> cards, final boolean isHospital) {
		
		final Dialog dialog = new Dialog(context, R.style.dialog);
		// The dialog takes 75% of the display width and, below, 60% of its height; a 1080 by 1920
		// display gives 810 by 1152.
		int windowWidth = DeviceUtils.getDisplayWidth(context),
			width = Math.round(windowWidth * 0.75f);

		// 自定义布局
		View dialogLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.customspinner, null);

		ListView listView = (ListView) dialogLayout
				.findViewById(R.id.formcustomspinner_list);
		// isHospital picks the list: hospitals through SimpleHospitalAdapter, otherwise cards
		// through MedicalCardNumAdapter.
		listView.setAdapter(isHospital ? new SimpleHospitalAdapter(context,
				R.layout.record_friend_list_item, data) : new MedicalCardNumAdapter(
				context, R.layout.record_friend_list_item, cards));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);

				if (isHospital) {
					Hospital info = data.get(position);
					selectedHospital = info;
					hospitalEdit.setText(info.name);
					// Picking a hospital also picks the card input: ismedicalcard 1 shows the
					// typed card number field, otherwise the scan field.
					if (Integer.parseInt(info.ismedicalcard) == 1) {
						attendanceLayout.setVisibility(View.VISIBLE);
						scanLayout.setVisibility(View.GONE);
					} else {
						attendanceLayout.setVisibility(View.GONE);
						scanLayout.setVisibility(View.VISIBLE);
					}
				} else {
					MedicalCard info = cards.get(position);
					// Picking a card fills the card-number field with its number.
					attendanceCardEdit.setText(info.cardNum);
				}
				dialog.dismiss();
			}
		});

		int windowHeight = DeviceUtils.getDisplayHeight(context),
			height = Math.round(windowHeight * 0.6f);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		dialog.setCanceledOnTouchOutside(true);
		dialog.addContentView(dialogLayout, params);

		return dialog;
	}

	private void registerFamilyListener() {
		// Adds the same data-change registration that registerEventBus adds.
		CallbackDispatcher.getInstance().addDataChangeListener(this);
	}

	private void registerUpdateListener() {
		// The dismiss listener leads to onDismiss, which rebuilds the pager after a config reply.
		CallbackDispatcher.getInstance().addDismissListener(this);
	}
	
	private void registerRefreshListener() {
		CallbackDispatcher.getInstance().addSelectListener(this);
	}

	private void unregisterRefreshListener() {
		CallbackDispatcher.getInstance().removeSelectListener(this);
	}

	private void unregisterFamilyListener() {
		CallbackDispatcher.getInstance().removeDataChangeListener(this);
	}

	private void unregisterUpdateListener() {
		CallbackDispatcher.getInstance().removeDismissListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking starts on resume and ends on pause, under the same page name.
		MobclickAgent.onPageStart("获取病历");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("获取病历");
	}
	
	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		
	}

	@Override
	public void afterTextChanged(Editable editable) {

		// Shared by all five text fields: each visible section adds its field to the requirement,
		// and a member must be selected. A non-self member with a scan-mode hospital needs
		// hospital, phone, verify code and scan code.
		boolean hasHospital = !TextUtils.isEmpty(hospitalEdit.getText()),

		hasPhoneNumber = !TextUtils.isEmpty(phoneEdit.getText());

		boolean hasVerifyCode = false, hasMedicalCard = false;

		boolean canSubmit = hasHospital && hasPhoneNumber;

		if (verifyLayout.getVisibility() == View.VISIBLE) {
			hasVerifyCode = !TextUtils.isEmpty(verifyCodeEdit.getText());
			canSubmit = canSubmit && hasVerifyCode;
		}

		if (attendanceLayout.getVisibility() == View.VISIBLE) {
			hasMedicalCard = !TextUtils.isEmpty(attendanceCardEdit.getText());
			canSubmit = canSubmit && hasMedicalCard;
		}
		
		if (scanLayout.getVisibility() == View.VISIBLE) {
			hasMedicalCard = !TextUtils.isEmpty(scanCodeEdit.getText());
			canSubmit = canSubmit && hasMedicalCard;
		}

		canSubmit = canSubmit && hasSelectedFamily;

		if (canSubmit) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
	}

	@Override
	public void onSelect(String currentKey) {
		// The adapter's selection follows the key from the dispatcher's select event.
		familyAdapter.setSelectedKey(currentKey);
	}

	@Override
	public void onDismiss() {
		LogManager.logDebug(TAG, "onUpdateFamilies");
		// Rebuilds the pager from the database and selects the first member in the current list,
		// or leaves the selection unchanged when it is empty.
		reloadFamilyPage(families.size() > 0 ? families.get(0) : null);
	}

}
