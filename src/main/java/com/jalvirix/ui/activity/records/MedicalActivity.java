/*
 * Shows one family member's medical reports as tabs, one per report category, each tab a
 * pull-to-refresh list of records grouped with their attachment images. At creation the family
 * comes from the "rid" extra, tabs are built from the cached category list, and records are read
 * from the local database after a short delay. Creating the first page outside upload mode starts
 * a server request; its response replaces the family's local rows and schedules another database
 * reload. recordsHandler is the shared queue for these steps: it debounces reloads, rebuilds tabs,
 * and polls the uploader every 200 ms to drive the upload badge and animation. Other screens reach
 * this one through CallbackDispatcher listeners, registered in onCreate and removed in onDestroy,
 * and through activity results for image picking and record editing.
 */
package com.jalvirix.ui.activity.records;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.DeviceUtils;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.ReportCategoryDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.MedicalRecordBundle;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnDetailItemListener;
import com.jalvirix.ui.activity.user.FriendInfoActivity;
import com.jalvirix.ui.adapter.MedicalListItemAdapter;
import com.jalvirix.ui.base.BaseFragmentActivity;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.jalvirix.ui.view.HorizontalListView;
import com.jalvirix.ui.view.NoScrollViewPager;
import com.quanliucheng.jxrmyy.R;
import com.readystatesoftware.viewbadger.BadgeView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for tab paging, clicks, pull-to-refresh, dispatcher callbacks and HTTP
 * callbacks. Because of that, every network response for both URLs arrives in onResponse and is
 * told apart there by request URL.
 */
public class MedicalActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, OnDetailItemListener,
		OnDataChangeListener, HttpHelper.HttpCallback {
	public static final String TAG = "MedicalActivity";
	/**
	 * Request code for GalleryActivity; on RESULT_OK the picked image paths go on to the upload
	 * screen.
	 */
	private static final int REQUEST_PICK_IMAGES = 1;
	/**
	 * On RESULT_OK for this request code the activity finishes.
	 */
	private static final int REQUEST_FINISH = 1002;
	/**
	 * Request code for the upload screen; its result may carry a tab type and a family id to
	 * switch to.
	 */
	private static final int REQUEST_EDIT_RECORD = 1122;

	private static final int MSG_NONE = 0;
	private static final int MSG_TYPE_ONE = 1;
	/**
	 * Handling this message runs requestRecords, a server refresh of the records.
	 */
	private static final int MSG_REFRESH_BADGE = 2;
	/**
	 * Each handling rereads the uploader queue and, while files remain, sends itself again 200 ms
	 * later.
	 */
	private static final int MSG_UPLOAD_POLL = 3;
	/**
	 * MSG_TYPE_TWO and MSG_TYPE_THREE have the same values as MSG_REFRESH_BADGE and
	 * MSG_UPLOAD_POLL. recordsHandler switches on the number alone, so sending them triggers those
	 * cases.
	 */
	private static final int MSG_TYPE_TWO = 2;
	private static final int MSG_TYPE_THREE = 3;
	/**
	 * Handling this message rereads records from the database. Senders remove any queued copy
	 * first, so a burst of requests collapses into one reload.
	 */
	private static final int MSG_RELOAD_RECORDS = 4;

	/**
	 * Used as the requestCalls key for record requests.
	 */
	private static final String RECORD_URL = ApiUrls.findReportUrl;
	/**
	 * Used as the requestCalls key, and compared with the response URL to tell category responses
	 * apart.
	 */
	private static final String CATEGORY_URL = ApiUrls.getReportTypeListUrl;
	/**
	 * Static, so the chosen row layout (large attachment list or horizontal strip) is shared by
	 * every instance within the process. It is toggled from the more-options popup.
	 */
	public static boolean bigPicture = true;
	// 页面主view
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private ReportPagerAdapter pagerAdapter;

	// 标题
	private RelativeLayout familyLayout;
	/**
	 * Set by refreshFamily. Most methods read familyId from it without a null check, so it must be
	 * set before they run.
	 */
	private FamilyMember currentFamily;
	private TextView titleView;
	private RelativeLayout contentLayout;
	private LinearLayout emptyLayout;

	/**
	 * Shows the count of pending plus failed uploads, anchored to the upload-count text view.
	 */
	private BadgeView uploadBadge;
	private ImageView uploadProgressImage;

	// viewpage个数
	private int offscreenLimit = 3;

	/**
	 * API client used for both the category request and the record request.
	 */
	private RegistrationApi requester = new BaseApi<RegistrationApi>().resolveApi(BaseApi.ApiType.MEDICAL);
	/**
	 * Holds at most one call per URL, because cancelRequest cancels and removes the earlier call
	 * before a new one is stored.
	 */
	private Map<String, Call> requestCalls = new HashMap<String, Call>();

	// data 参数集合
	private String type;
	/**
	 * Read from the intent extras in readIntentExtras. type is a tab index in text form; an empty
	 * type puts the screen in upload mode.
	 */
	private boolean fromUpload;
	private boolean fromQuickQuery;
	/**
	 * Expected number of records. In upload mode, a nonzero count lets loadRecords swap in the
	 * records passed in the intent.
	 */
	private int count;

	/**
	 * Order matters here. Views must exist before refreshFamily sets the title, the tabs must
	 * exist before setCurrentTab, and currentFamily must be set before updateUploadProgress reads
	 * its id. The database read is posted to run 100 ms later rather than inline.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_medical_main);
		// initialize data
		readIntentExtras();
		// initialize views
		initViews();
		refreshFamily();
		setupTabs(checkCategories(loadCachedCategories()));
		setCurrentTab(getTypeIndex(fromQuickQuery));
		updateUploadProgress();
		registerDetailItemListener();
		registerDataChangeListener();

		super.onCreate(savedInstanceState);
		recordsHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadRecords();
			}
		}, 100);
	}

	/**
	 * Restarts upload polling each time the screen returns. Removing queued poll messages first
	 * keeps a single polling chain running instead of adding one more per resume.
	 */
	@Override
	protected void onResume() {
		updateUploadProgress();
		recordsHandler.removeMessages(MSG_UPLOAD_POLL);
		recordsHandler.sendEmptyMessageDelayed(MSG_UPLOAD_POLL, 200);
		if (!checkSessionTimeout()) {
		}
		super.onResume();
	}

	/**
	 * Only replaces the stored intent; the extras, family and tabs read in onCreate are not reread
	 * here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		LogManager.logDebug(TAG, "onNewIntent");
	}

	/**
	 * In upload mode the upload-report button is made invisible but still takes its space, and it
	 * gets no click listener.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
		emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
		findViewById(R.id.tv_upload).setOnClickListener(this);

		if (isUploadMode()) {
			findViewById(R.id.tv_upload_report).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.tv_upload_report).setOnClickListener(this);
		}
		findViewById(R.id.tv_obtain).setOnClickListener(this);
		uploadProgressImage = (ImageView) findViewById(R.id.img_upload_progress);
		TextView textView = (TextView) findViewById(R.id.uoload_number_text);
		uploadBadge = new BadgeView(this, textView);
		uploadBadge.setBadgeBackgroundColor(getResources().getColor(R.color.red_ff6d5e));
		uploadProgressImage.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_more).setOnClickListener(this);
		familyLayout = (RelativeLayout) findViewById(R.id.title_family_layout);
	}

	/**
	 * Runs setupTabs through recordsHandler, so a category list arriving in an HTTP callback
	 * rebuilds the views on the handler's thread.
	 */
	private void postTabs(final List<ReportCategory> categories) {
		recordsHandler.post(new Runnable() {
			@Override
			public void run() {
				setupTabs(checkCategories(categories));
			}
		});
	}

	/**
	 * Builds a fresh ReportPagerAdapter on each call. The offscreen limit equals the category
	 * count, so every page is kept alive once created and pageViews can hold all of them. The
	 * pager in the layout must be a NoScrollViewPager, or the cast fails.
	 */
	private void setupTabs(List<ReportCategory> categories) {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setVisibility(View.VISIBLE);
		viewPager = (ViewPager) findViewById(R.id.vp_list);
		viewPager.setOffscreenPageLimit(categories.size());
		pagerAdapter = new ReportPagerAdapter();
		pagerAdapter.setCategories(categories);

		((NoScrollViewPager) viewPager).setNoScroll(true);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setDividerColor(Color.TRANSPARENT);
		tabStrip.setIndicatorHeight(6);
		tabStrip.setIndicatorColorResource(R.color.main_theme_color);
		tabStrip.setTextColorResource(R.color.app_tab_color);
		tabStrip.setTextSize(14);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(this);
		setSelectedTabColor(0, getResources().getColor(R.color.main_theme_color));
	}

	/**
	 * Gives the tab at position the colour and the other tabs the strip's text colour.
	 */
	private void setSelectedTabColor(int position, int color) {
		// The strip's first child holds the tab views, and each one is cast to TextView, so all
		// tabs must be text tabs.
		ViewGroup tabViews = (ViewGroup) tabStrip.getChildAt(0);
		for (int i = 0; i < tabViews.getChildCount(); i++) {
			((TextView) tabViews.getChildAt(i)).setTextColor(i == position ? color : tabStrip.getTextColor());
		}
	}

	/**
	 * Counts files still queued plus files that failed. For example, 2 pending and 1 failed give
	 * 3, the number shown on the badge.
	 */
	private int getUploadTotal() {
		return UploaderHelper.getInstance().getPendingFiles().size()
				+ UploaderHelper.getInstance().getFailedFiles().size();
	}

	/**
	 * Acts only when the uploader's form id equals this family's id, so another family's uploads
	 * never change this badge. A total of zero clears and hides the badge; any other total also
	 * makes the progress image visible.
	 */
	private void updateUploadBadge(int totalUpload) {
		if (UploaderHelper.getInstance().getFormId() == currentFamily.familyId) {
			if (totalUpload == 0) {
				uploadBadge.setText("");
				uploadBadge.hide();
			} else {
				findViewById(R.id.img_upload_progress).setVisibility(View.VISIBLE);
				uploadBadge.setText(String.valueOf(totalUpload));
				uploadBadge.setTextColor(Color.parseColor("#FFFFFF"));
				uploadBadge.show();
			}
		}
	}

	/**
	 * Starts the uploading animation when the uploader works for this family and has pending or
	 * failed files. Otherwise it stops the current drawable's animation and hides both the image
	 * and the count text. The cast expects the image's drawable to be an AnimationDrawable.
	 */
	private void updateUploadProgress() {
		if (UploaderHelper.getInstance().getFormId() == currentFamily.familyId
				&& (UploaderHelper.getInstance().hasPendingFiles()
						|| !UploaderHelper.getInstance().getFailedFiles().isEmpty())) {
			uploadProgressImage.setVisibility(View.VISIBLE);
			uploadProgressImage.setImageResource(R.drawable.anim_uploading);
			((AnimationDrawable) uploadProgressImage.getDrawable()).start();
			findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);
		} else {
			((AnimationDrawable) uploadProgressImage.getDrawable()).stop();
			uploadProgressImage.setVisibility(View.GONE);
			findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
		}
	}

	private void setCurrentTab(int index) {
		viewPager.setCurrentItem(index);
	}

	/**
	 * Turns the type extra into a tab index. Coming from quick query, or an empty type, gives 0;
	 * otherwise type "2" gives tab 2. A non-numeric type throws NumberFormatException.
	 */
	private int getTypeIndex(boolean fromQuick) {
		return (fromQuick || TextUtils.isEmpty(type)) ? 0 : Integer
				.parseInt(type);
	}

	/**
	 * When the intent yields no family, the previous currentFamily and title stay in place.
	 */
	private void refreshFamily() {
		FamilyMember family = findFamilyFromIntent();
		if (family != null) {
			titleView.setText(family.name);
			currentFamily = family;
		}
	}

	/**
	 * Looks up a record whose rid equals the given family id; either branch leaves the content
	 * layout visible and the empty layout gone.
	 */
	private void updateEmptyState(String checkTime) {
		MedicalLRecord medicalRecord = MedicalRecordDbHelper.find(this, "rid=" + checkTime, null, false);
		if(medicalRecord == null){
			contentLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}else{
			emptyLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Missing extras give a null type, false flags and a count of 0.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		fromUpload = intent.getBooleanExtra("from_upload", false);
		fromQuickQuery = intent.getBooleanExtra("from_quick_query", false);
		count = intent.getIntExtra("count", 0);
	}
	
	/**
	 * The active account is the stored account with state 0; with no such account, an empty string
	 * goes into the family query.
	 */
	private String getActiveUserId() {
		UserAccount userAccount = StatefulEntityDao.findOne(this, "state=0", null, false);
		if (userAccount != null) {
			return userAccount.getUid();
		} else {
			return "";
		}
	}

	/**
	 * The "rid" extra holds the family id as text; it is trimmed and parsed, and a non-numeric
	 * value returns null instead of throwing. The cached family is looked up by both the active
	 * user id and that family id, so " 7 " finds family 7 of the current account.
	 */
	private FamilyMember findFamilyFromIntent() {
		FamilyMember familyMember = null;
		if (getIntent() != null && getIntent().getStringExtra("rid") != null) {
			String type = getIntent().getStringExtra("rid");
			int familyId;
			try {
				familyId = Integer.parseInt(type.trim());
			} catch (NumberFormatException e) {
				return null;
			}
			familyMember = CacheEntityDao.findCacheEntity(this,
					"userID=" + getActiveUserId() + " AND familyid=" + familyId, null, false);
		}
		return familyMember;
	}

	/**
	 * Quotes a value as an SQL string literal by doubling embedded single quotes, so it's becomes
	 * 'it''s'. A null value becomes the text null in quotes through String.valueOf.
	 */
	private static String sqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Upload mode means there is no type extra, or the screen was opened from quick query. It
	 * hides the upload-report button, blocks server record requests, disables pull-to-refresh on
	 * pages, and lets loadRecords use records passed in the intent.
	 */
	private boolean isUploadMode() {

		return TextUtils.isEmpty(type) || fromQuickQuery;
	}

	/**
	 * Never returns null, so setupTabs can read the size of an empty cache.
	 */
	private List<ReportCategory> loadCachedCategories() {
		List<ReportCategory> categories = ReportCategoryDao.findAll(this);
		if (categories == null)
			categories = new ArrayList<ReportCategory>();
		return categories;
	}

	private List<ReportCategory> checkCategories(List<ReportCategory> categories) {
		if (categories.isEmpty()) {
		}
		return categories;
	}

	/**
	 * load data from data base
	 */
	private void loadRecords() {
		LogManager.logDebug(TAG," init data");
		List<MedicalRecordBundle> medicalBundles = new ArrayList<MedicalRecordBundle>();
		// Reads the family's records ordered by check time. Each record is then paired with its
		// attachments by matching the seven key fields that saveRecords copied onto each
		// attachment. Records without attachments are dropped, so a record with no images never
		// appears in any tab.
		List<MedicalLRecord> medicalLRecords = MedicalRecordDbHelper.findList(this,
				"rid=" + currentFamily.familyId, "checktime", true);
		if (medicalLRecords != null) {
			int recordCount = medicalLRecords.size();
			// In upload mode with a nonzero count, once the database holds at least count records,
			// the list is replaced by the values of the map in the "data" extra. For example, a
			// count of 2 with 3 stored records shows only the passed records. The map must be
			// present in that case.
			if (isUploadMode() && count != 0 && medicalLRecords.size() >= count) {
				HashMap<?, MedicalLRecord> map = (HashMap<?, MedicalLRecord>) getIntent().getSerializableExtra("data");
				medicalLRecords.clear();
				medicalLRecords.addAll(map.values());
				recordCount = medicalLRecords.size();
			}
			for (int i = 0; i < recordCount; i++) {
				MedicalLRecord record = medicalLRecords.get(i);
					List<MedicalRecordAttach> records = MedicalRecordAttachDbHelper.findList(
									this,
									"checktime=" + sqlLiteral(record.checkTime)
											+ " AND checkhospitalname="
											+ sqlLiteral(record.checkhospitalname)
											+ " AND departmentname="
											+ sqlLiteral(record.departmentname)
											+ " AND raid=" + sqlLiteral(record.rid)
											+ " AND reportId=" + sqlLiteral(record.mid)
											+ " AND reportType="
											+ sqlLiteral(record.type) + " AND uploadType="
											+ sqlLiteral(record.uploadType), null,
									false);
					LogManager.logDebug(TAG, record.toString());
					if (records != null && !records.isEmpty())
						medicalBundles.add(new MedicalRecordBundle(record,
								records));
			}
			LogManager.logDebug(TAG, " init data " + " medicals size : " + medicalBundles.size());
			updateListAdapters(medicalBundles);
		}
		updateEmptyState(""+currentFamily.familyId);
	}

	/**
	 * Cancels any earlier category call before storing the new one under CATEGORY_URL; the
	 * response lands in onResponse.
	 */
	private void requestCategories() {
		cancelRequest(CATEGORY_URL);
		Call call = requester.getCardList(this, this);
		requestCalls.put(CATEGORY_URL, call);
	}

	/**
	 * Does nothing in upload mode or when no family is set. Otherwise it replaces any in-flight
	 * record call with a new one for the current family id.
	 */
	private void requestRecords() {
		if (isUploadMode() || currentFamily == null) {
			return;
		}

		//default request data
		cancelRequest(RECORD_URL);
		Call call = requester.getPatientDetail(this, this, ""+currentFamily.familyId);
		requestCalls.put(RECORD_URL, call);
	}

	private boolean isValidResponse(String response) {
		
	return	JsonParseUtil.isStatusOk(response);
	}

	private List<ReportCategory> parseCategories(String response) {
		return GsonHelper.parseReportCategoryList(response);
	}

	/**
	 * Stores every entry of the "data" array as a record tagged with this family id. It then
	 * stores each entry's "attachlist" items as attachments carrying the record's check time,
	 * hospital, department, rid, id, type and upload type. Those are the keys loadRecords uses to
	 * join attachments to records.
	 */
	private void saveRecords(JSONObject response) {
		JSONArray arrayDetailInfo = response.optJSONArray("data");
		String rid = "" + currentFamily.familyId;
		for (int i = 0; i < arrayDetailInfo.length(); i++) {
			JSONObject detailObject = arrayDetailInfo.optJSONObject(i);
			MedicalLRecord record = JsonParseUtil.parseMedicalRecord(detailObject, rid);
			MedicalRecordDbHelper.save(this, record);
			JSONArray attachArr = detailObject.optJSONArray("attachlist");
			LogManager.logDebug(TAG, record.toString());
			for (int j = 0; j < attachArr.length(); j++) {
				JSONObject attachObject = attachArr.optJSONObject(j);
				MedicalRecordAttach recordAttach = JsonParseUtil.parseMedicalRecordAttach(attachObject, record.checkTime
						, record.checkhospitalname, record.departmentname, record.rid + "", record.mid, record.type, record.uploadType);
				MedicalRecordAttachDbHelper.save(this, recordAttach);
				LogManager.logDebug(TAG, recordAttach.toString());
			}
		}
	}

	/**
	 * delete all local record from db
	 */
	private void deleteLocalRecords() {
		// Clears the family's rows before saveRecords writes the server copy. Attachments are
		// found by five fields (check time, hospital, department, raid and report id, without type
		// or upload type) and are deleted before their records.
		List<MedicalLRecord> medicalLRecords = MedicalRecordDbHelper.findList(this,
				"rid=" + currentFamily.familyId, "createtime", true);
		for (MedicalLRecord record : medicalLRecords) {
			List<MedicalRecordAttach> records = MedicalRecordAttachDbHelper
					.findList(
							this,
							"checktime="
									+ sqlLiteral(record.checkTime)
									+ " AND checkhospitalname="
									+ sqlLiteral(record.checkhospitalname)
									+ " AND departmentname="
									+ sqlLiteral(record.departmentname)
									+ " AND raid="
									+ sqlLiteral(record.rid) + " AND reportId=" + sqlLiteral(record.mid),
							null, true);
			MedicalRecordAttachDbHelper.deleteList(this, records);
		}
		MedicalRecordDbHelper.deleteList(this, medicalLRecords);
	}

	/**
	 * Cancels every stored call without clearing the map; it is called only from onDestroy.
	 */
	private void cancelAllRequests() {
		for (Call call : requestCalls.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * Removes the call for the key and cancels it if it is not already cancelled; an unknown key
	 * does nothing.
	 */
	private void cancelRequest(String key) {
		if (requestCalls.containsKey(key)) {
			Call call = requestCalls.remove(key);
			if (call != null && !call.isCanceled()) {
				call.cancel();
			}
		}
	}

	private void openUploadProgress() {
		Intent intent = new Intent(this, UploadProgressActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
	}

	/**
	 * Hands the current family to MainActivity as serialized family info, on its first item,
	 * bringing an existing instance forward, and then closes this screen.
	 */
	private void openMainWithFamily() {
		String data = JsonParseUtil.buildFamilyInfo(currentFamily, null);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("current_item", 0);
		intent.putExtra("data", data);
		startActivity(intent);
		finish();
	}

	/**
	 * Wraps the record in a map under the key "data", the same shape loadRecords reads from its
	 * own "data" extra. It also passes whether the uploader's current form id and keys match this
	 * record.
	 */
	private void openRecordDetail(MedicalLRecord record) {
		Intent intent = new Intent(this, MedicalDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		HashMap<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
		map.put("data", record);
		intent.putExtra("data", map);
		intent.putExtra("uploading", isSameRecord(currentFamily.familyId, record.checkTime,
				record.checkhospitalname, record.departmentname));
		startActivity(intent);
	}
	
	/**
	 * uid must be a decimal integer; Integer.parseInt throws otherwise.
	 */
	private void openFriendInfo(String uid) {
		Intent intent = new Intent(this, FriendInfoActivity.class);
		intent.putExtra("id", Integer.parseInt(uid));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	protected void openActivityForResult(Class<?> cls, int request) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, request);
	}

	/**
	 * True only when the family id equals the uploader's form id and the check time, department
	 * and hospital all equal the uploader's current values.
	 */
	private boolean isSameRecord(int familyId, String checkTime, String checkhospitalname,
			String departmentname) {
		String localCheckTime = UploaderHelper.getInstance().getCheckTime();
		String localHospitalName = UploaderHelper.getInstance().getHospitalName();
		String localDepartmentName = UploaderHelper.getInstance().getDepartment();
		return familyId == UploaderHelper.getInstance().getFormId()
				&& localCheckTime.equals(checkTime)
				&& localDepartmentName.equals(departmentname) && localHospitalName.equals(checkhospitalname);
	}

	private void registerDetailItemListener() {
		CallbackDispatcher.getInstance().addDetailItemListener(this);
	}

	private void registerDataChangeListener() {
		CallbackDispatcher.getInstance().addDataChangeListener(this);
	}

	private void unregisterDetailItemListener() {
		CallbackDispatcher.getInstance().removeDetailItemListener(this);
	}

	private void unregisterDataChangeListener() {
		CallbackDispatcher.getInstance().removeDataChangeListener(this);
	}

	/**
	 * Checks whether the top activity of the most recent task has a component string containing
	 * MedicalDetailActivity's simple name.
	 */
	protected boolean isTopDetailActivity() {
		String name = MedicalDetailActivity.class.getSimpleName();
		boolean isTopActivity = false;
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		if (rti != null && rti.size() > 0) {
			if (rti.get(0).topActivity.toString().contains(name)) {
				isTopActivity = true;
			}
		}
		LogManager.logDebug(TAG, "isTopTask : " + isTopActivity);
		return isTopActivity;
	}

	/**
	 * Brings MainActivity forward on its second item without finishing this screen.
	 */
	private void openMainRecords() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("current_item", 1);
		startActivity(intent);
	}

	/**
	 * Distributes bundles to every created page. A category rid of 0 gets all bundles; any other
	 * rid gets those whose record type equals the rid as text, so rid 3 keeps type "3". Each page
	 * gets its own list copy because the adapter keeps, and later clears, the list it was given.
	 * Pages not yet created are skipped.
	 */
	private void updateListAdapters(List<MedicalRecordBundle> medicals) {
		if (pagerAdapter == null)
			return;
		Map<Integer, PullToRefreshListView> pageViews = pagerAdapter.getPageViews();
		int count = pagerAdapter.getCount();
		for (int i = 0; i < count; i++) {
			int rid = pagerAdapter.getCategoryRid(i);
			List<MedicalRecordBundle> bundless;
			if (rid == 0) {
				bundless = new ArrayList<MedicalRecordBundle>(medicals);
			}else{
				bundless = new ArrayList<MedicalRecordBundle>(filterRecordsByType(medicals, "" + rid));
			}
			 
			PullToRefreshListView pageView = pageViews.get(i);
			if (pageView == null) {
				bundless.clear();
			} else {
				// Ends any pull-to-refresh spinner on the page as the new data arrives.
				pageView.onRefreshComplete();
				ListView listView = pageView.getRefreshableView();
				ListAdapter adapter = listView.getAdapter();
				// A HeaderViewListAdapter is the wrapper ListView puts around an adapter when it
				// has headers or footers, so it is not cast. In that case, or with no adapter, a
				// new MedicalRecordAdapter is set and also used as the item click listener.
				if(adapter != null && !(adapter instanceof HeaderViewListAdapter)){
					((MedicalRecordAdapter) adapter).replaceRecords(bundless);
				} else {
					MedicalRecordAdapter adapter2 = new MedicalRecordAdapter(this, bundless);
					listView.setAdapter(adapter2);
					listView.setOnItemClickListener(adapter2);
				}
			}
		}
	}

	/**
	 * Posted to recordsHandler so it can be called from HTTP callbacks; it ends the refresh state
	 * on every page index below the adapter's count.
	 */
	private void stopRefreshing() {
		recordsHandler.post(new Runnable() {
			@Override
			public void run() {
				if (pagerAdapter != null) {
					Map<Integer, PullToRefreshListView> pageViews = pagerAdapter
							.getPageViews();
					int count = pagerAdapter.getCount();
					for (int i = 0; i < count; i++) {
						pageViews.get(i).onRefreshComplete();
					}
				}
			}
		});
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity. Every posted UI step and delayed message in this class goes through it, and
	 * onDestroy removes them all.
	 */
	private Handler recordsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPLOAD_POLL:
				// Example: with 3 files left, the badge shows 3 and the check repeats in 200 ms.
				// At 0, the done animation plays and the image hides 1000 ms later, which ends the
				// chain until onResume restarts it.
				int size = getUploadTotal();
				if (size == 0) {
					uploadBadge.hide();
					uploadProgressImage.setImageResource(R.drawable.anim_upload_done);// 如果没有上传的图片，消除气泡信息
					((AnimationDrawable) uploadProgressImage.getDrawable()).start();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							((AnimationDrawable) uploadProgressImage.getDrawable()).stop();
							uploadProgressImage.setVisibility(View.GONE);
						}
					}, 1000);
				} else {
					updateUploadBadge(size);
					sendEmptyMessageDelayed(MSG_UPLOAD_POLL, 200);
				}
				break;
			case MSG_REFRESH_BADGE:
				requestRecords();
				break;
			case MSG_RELOAD_RECORDS:
				loadRecords();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows one row per record bundle, with check time, hospital, department and the attachment
	 * images. Tapping the info area or the row opens the record's detail.
	 */
	class MedicalRecordAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		Context context;
		List<MedicalRecordBundle> records = new ArrayList<MedicalRecordBundle>();

		/**
		 * Keeps the given list itself, not a copy, so callers pass a list they no longer use.
		 */
		public MedicalRecordAdapter(Context context, List<MedicalRecordBundle> records) {
			this.context = context;
			this.records = records;
		}

		/**
		 * A null list is ignored; otherwise the contents are replaced in place and the list view
		 * is told to redraw.
		 */
		public void replaceRecords(List<MedicalRecordBundle> bundless) {
			if (bundless != null) {
				records.clear();
				records.addAll(bundless);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The row layout is chosen when the view is first inflated, using bigPicture at that
		 * moment. Each row's attachment adapter is created once per row view and afterwards only
		 * given the new attachments.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LogManager.logDebug(TAG, " get view position : " + position);
			if (records != null && !records.isEmpty() && records.size() > position) {
				if (convertView == null) {
					if (bigPicture) {
						convertView = View.inflate(this.context,
								R.layout.medical_list_itembig, null);
					} else {
						convertView = View.inflate(this.context,
								R.layout.medical_list_item, null);
					}
				}
				TextView tv_chek_time = (TextView) convertView
						.findViewById(R.id.tv_chek_time);
				TextView tv_hospital = (TextView) convertView
						.findViewById(R.id.tv_hospital);
				TextView tv_department = (TextView) convertView
						.findViewById(R.id.tv_department);
				MedicalLRecord item = records.get(position).medicalRecord;
				if (bigPicture) {
					ListView hlist = (ListView) convertView.findViewById(R.id.hlist);
					if (hlist.getAdapter() == null) {
						MedicalListItemAdapter adapter = new MedicalListItemAdapter(context,
								records.get(position).attachments);
						hlist.setAdapter(adapter);
						// Scrolls the attachment list back to the top each time the row is bound.
						resetListScroll(hlist, adapter, records.size());
						hlist.setOnItemClickListener(adapter);
					} else {
						((MedicalListItemAdapter) hlist.getAdapter())
								.setAttachments(records.get(position).attachments);
						resetListScroll(hlist, (MedicalListItemAdapter) hlist.getAdapter(),
								records.size());
					}
				} else {
					HorizontalListView hlist = (HorizontalListView) convertView
							.findViewById(R.id.hlist);
					if (hlist.getAdapter() == null) {
						MedicalListItemAdapter adapter = new MedicalListItemAdapter(context,
								records.get(position).attachments);
						hlist.setAdapter(adapter);
						hlist.setOnItemClickListener(adapter);
					} else {
						((MedicalListItemAdapter) hlist.getAdapter())
								.setAttachments(records.get(position).attachments);
					}
				}
				// The check time is split at its first hyphen. The part before it is compared with
				// the current year, taken as the text before the first slash of the current time.
				String checktime = item.checkTime;
				String time = checktime.substring(0, checktime.indexOf("-"));
				String currentTime = CommonUtils.currentDateTimeSlash();
				final String currentYear = currentTime.substring(0, currentTime
						.indexOf("/"));
				LogManager.logDebug(TAG, "手机系统当前时间="+currentTime);
				LogManager.logDebug(TAG, "手机系统当前时间年="+currentYear);
				// records of the current year are shown without the year
				if (time.equals(currentYear)) {
					tv_chek_time.setText(checktime.substring(checktime.indexOf("-") + 1,
							checktime.length()));
				} else {
					tv_chek_time.setText(checktime);
				}
				tv_hospital.setText(item.checkhospitalname);
				tv_department.setText(item.departmentname);
				RelativeLayout rl_infos = (RelativeLayout) convertView.findViewById(R.id.rl_infos);
				// The listener captures position and reads records at click time, so it reflects
				// any replacement made after binding.
				rl_infos.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openRecordDetail(records.get(position).medicalRecord);
					}
				});
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogManager.logDebug(TAG, " onItemClick : " + position);
			// position counts the pull-to-refresh header
			openRecordDetail(records.get(position - 1).medicalRecord);
		}
	}

	/**
	 * Scrolls the list to position 0 with offset 0 through ListViewUtils.
	 */
	private void resetListScroll(ListView listView, MedicalListItemAdapter adapter, int index) {
		ListViewUtils.resetScroll(listView, 0, 0);
	}

	/**
	 * Keeps bundles whose record type equals type exactly as strings, in their original order.
	 */
	private List<MedicalRecordBundle> filterRecordsByType(List<MedicalRecordBundle> medicals, String type) {
		List<MedicalRecordBundle> results = new ArrayList<MedicalRecordBundle>();
		for (MedicalRecordBundle medical : medicals){
			if (medical.medicalRecord.type.equals(type)) {
				results.add(medical);
			}
		}
		return results;
	}

	/**
	 * Starts the upload screen with the picked paths, flag 1 and this family's id; its result
	 * comes back under REQUEST_EDIT_RECORD.
	 */
	private void openUploadRecords(ArrayList<String> medicalPaths) {
		Intent intent = new Intent(this, UpLoadMedicaRecordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putStringArrayListExtra("data", medicalPaths);
		intent.putExtra("flag", 1);
		intent.putExtra("familyId", currentFamily.familyId);
		startActivityForResult(intent, REQUEST_EDIT_RECORD);
	}

	@Override
	public void finish() {
		if (fromUpload) {
		}
		super.finish();
		
	}

	// ============= HTTP HANDLING ===============

	@Override
	public void onFailure(Call call, IOException e) {
		// A network failure only ends refresh spinners; no message is shown and nothing is
		// retried.
		stopRefreshing();
	}

	/**
	 * The body is read once into resp, since an OkHttp body can be consumed only once. Requests
	 * are told apart by exact URL: CATEGORY_URL means categories, and any other successful
	 * response is treated as the record list. On failure, refreshing ends and, unless the offline
	 * dialog was shown, the server's "msg" or a default text is toasted.
	 */
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		String resp = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + resp);
		if (response.isSuccessful() && isValidResponse(resp)) {
			if (response.request().url().toString().equals(CATEGORY_URL)) {
				dismissLoadingDialog();
				List<ReportCategory> categories = parseCategories(resp);
				// The category cache is cleared before inserting, so it always mirrors the latest
				// server list. The visible tabs are rebuilt here only when the pager has no pages.
				ReportCategoryDao.clear(this);
				ReportCategoryDao.insertAll(this, categories);
				if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
					postTabs(categories);
					recordsHandler.removeMessages(MSG_RELOAD_RECORDS);
					recordsHandler.sendEmptyMessageDelayed(MSG_RELOAD_RECORDS, 500);
				}
			} else {// 恢复刷新状态
				stopRefreshing();
				JSONObject json = JsonParseUtil.parseJsonObject(resp);
				// Local rows are deleted before the new ones are saved, so the database ends up
				// holding the server's list for this family. The reload is delayed 500 ms and
				// replaces any reload already queued.
				deleteLocalRecords();
				saveRecords(json);
				// Notifies the other dispatcher listeners that records were refreshed.
				CallbackDispatcher.getInstance().dispatchRecordsRefreshed(true);
				recordsHandler.removeMessages(MSG_RELOAD_RECORDS);
				recordsHandler.sendEmptyMessageDelayed(MSG_RELOAD_RECORDS, 500);
			}
		} else {
			stopRefreshing();
			if (!showOfflineDialogIfNeeded(resp)) {

				JSONObject json = JsonParseUtil.parseJsonObject(resp);
				String message = "";
				if (json != null) {
					message = json.optString("msg");
				}
				if (TextUtils.isEmpty(message))
					showToastRes(this, R.string.toast_get_medical_error, true);
				else
					showToastStr(this, message, true);
			}
		}
	}

	// ============== OnVieClickListener ===============

	@Override
	public void onClick(View v) {
		// Both tv_obtain and tv_upload open MainActivity with this family and close this screen;
		// the back button finishes with RESULT_CANCELED.
		switch (v.getId()) {
			case R.id.btn_back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_more:
				showMorePopup();
				break;
			case R.id.tv_upload_report:
				openActivityForResult(GalleryActivity.class, REQUEST_PICK_IMAGES);
				break;
			case R.id.img_upload_progress:
				openUploadProgress();
				break;
			case R.id.tv_obtain:
				openMainWithFamily();
				break;
			case R.id.tv_upload:
				openMainWithFamily();
				break;
		}
	}

	// ============== OnDetailItemListener ===============

	@Override
	public void onDetailItemAdd() {
		// Only this family's uploads count here. Each add pushes the server refresh 2000 ms into
		// the future, so a burst of adds produces one request 2000 ms after the last one.
		if (UploaderHelper.getInstance().getFormId() == currentFamily.familyId) {
			LogManager.logDebug(TAG, " onDetailItemAdd !! ");
			recordsHandler.removeMessages(MSG_REFRESH_BADGE);
			recordsHandler.sendEmptyMessageDelayed(MSG_REFRESH_BADGE, 2000);
		}
	}

	@Override
	public void onDetailItemRemove() {
		// Reloads from the database at once, dropping any delayed reload still queued.
		LogManager.logDebug(TAG, "onDetailItemRemove");
		recordsHandler.removeMessages(MSG_RELOAD_RECORDS);
		recordsHandler.sendEmptyMessage(MSG_RELOAD_RECORDS);
	}

	@Override
	public void onRecordsRefreshed() {

	}

	@Override
	public void onUpdateInfo() {
		// Refreshes both records and categories from the server; the record request is skipped in
		// upload mode or with no family.
		requestRecords();
		requestCategories();
	}

	// ================ Activity callbacks ==============

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 101 is handled without a named constant. A cancel finishes the screen; OK
		// resets AppConfig.updateChecked and deletes the file named by the "path" extra when that
		// file exists.
		LogManager.logDebug(TAG, "onActivityResult -- data is null ? "
				+ (data == null));
		if (requestCode == 101
				&& resultCode == RESULT_CANCELED) {
			finish();
		} else if (requestCode == 101
				&& resultCode == RESULT_OK) {
			AppConfig.updateChecked = false;
			if (data != null) {
				String path = data.getStringExtra("path");
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		} else if (requestCode == REQUEST_FINISH && resultCode == RESULT_OK) {
			finish();
		}else if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK) {
			if (data != null) {
				// Picked paths arrive under "datas" and go straight on to the upload screen.
				ArrayList<String> images = data
						.getStringArrayListExtra("datas");
				openUploadRecords(images);
			}
		} else if (requestCode == REQUEST_EDIT_RECORD && resultCode == RESULT_OK && data != null) {
			// The returned type overwrites the field, which changes what isUploadMode returns for
			// later calls. The tab switches only when the returned rid equals this family's id.
			type = data.getStringExtra("type");
			String rid = data.getStringExtra("rid");
			if(rid!=null && currentFamily!= null && currentFamily.familyId == Integer.parseInt(rid)){
			setCurrentTab(Integer.parseInt(type));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels in-flight calls, stops dispatcher callbacks to this activity, and drops every
		// pending message and runnable, including the upload poll.
		cancelAllRequests();
		unregisterDetailItemListener();
		unregisterDataChangeListener();
		recordsHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// ================ FamilyDataListener ================

	@Override
	public void onAdd(FamilyMember familyMember, String from) {
		// Family changes may arrive off the main thread, so the title update is posted to
		// recordsHandler.
		recordsHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshFamily();
			}
		});
	}

	@Override
	public void onRemove(FamilyMember familyMember, String from) {
		// As in onAdd, the title is refreshed on recordsHandler from the family id in the intent.
		recordsHandler.post(new Runnable() {

			@Override
			public void run() {
				refreshFamily();
			}
		});
	}

	// ================ PullToRefreshListener ==============

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling on any page triggers the same family-wide record request, and its response
		// refreshes all tabs.
		requestRecords();
	}

	// ============== PagerAdapter =============

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Recolours the tabs so only the selected one uses the theme colour.
		setSelectedTabColor(position, getResources().getColor(R.color.main_theme_color));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Creates one page per category. pageViews maps each page position to its list view so that
	 * updateListAdapters and stopRefreshing can reach the pages already created.
	 */
	class ReportPagerAdapter extends PagerAdapter {

		/**
		 * Filled by setCategories, which clears it and copies in the given entries.
		 */
		public List<ReportCategory> categories = new ArrayList<ReportCategory>();

		private Map<Integer, PullToRefreshListView> pageViews = new HashMap<Integer, PullToRefreshListView>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		public void setCategories(List<ReportCategory> categories) {
			this.categories.clear();
			this.categories.addAll(categories);
			notifyDataSetChanged();
		}

		/**
		 * Inflates a pull-to-refresh list, registers it in pageViews at its position and adds it
		 * to the pager. Outside upload mode, page 0 enters the refreshing state and requests
		 * records 500 ms after creation; this is what fetches server data on first display. In
		 * upload mode, pulling is disabled on every page.
		 */
		public View createPage(ViewGroup parent, int position) {

			Context context = parent.getContext();
			final PullToRefreshListView pageView = (PullToRefreshListView) LayoutInflater.from(
					context).inflate(R.layout.layout_listview_in_viewpager, parent, false);
			pageView.getRefreshableView().setDivider(null);
			pageView.setEmptyView(View.inflate(context, R.layout.list_empty_tab, null));
			pageView.setOnRefreshListener(MedicalActivity.this);
			if (!isUploadMode() && position == 0) {
				recordsHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pageView.setRefreshing(false);
						onRefresh(pageView);
					}
				}, 500);
			} else {
				if(isUploadMode()){
					pageView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			}

			parent.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Any older view stored at this position is replaced.
			pageViews.remove(position);
			pageViews.put(position, pageView);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the entry keeps pageViews limited to pages still in the container.
			pageViews.remove(position);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is its own key object, since createPage returns the view.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categories.get(position).name;
		}

		/**
		 * A rid of 0 is read by updateListAdapters as the tab showing every record.
		 */
		public int getCategoryRid(int position) {
			return categories.get(position).rid;
		}

		public Map<Integer, PullToRefreshListView> getPageViews() {
			return pageViews;
		}
	}

	/**
	 * Places the options popup below the title bar at the right edge. Its y offset is the visible
	 * frame's top, plus the title layout height, plus DeviceUtils.pxToDp(this, 20); x is 5 dp
	 * converted to pixels. For example, a top of 50 px and a title of 120 px give 170 before the
	 * last term. The window is dimmed to alpha 0.5 while the popup shows.
	 */
	private void showMorePopup() {
		// 状态栏高度
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		statusBarHeight += familyLayout.getHeight();// 标题栏高度
		int x_right = DeviceUtils.dpToPx(this, 5);
		View view = familyLayout.findViewById(R.id.btn_more);
		View view1 = getLayoutInflater().inflate(R.layout.pup_dialog_smallbigpicture, null);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);

		final PopupWindow popup = new PopupWindow(view1, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A non-null background drawable is set together with outside-touchable, so a touch
		// outside the popup dismisses it.
		popup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		// 必须点击window之外的地点才销毁
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		int y_popupheight = DeviceUtils.pxToDp(this, 20);
		int y_top = statusBarHeight + y_popupheight;
		popup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, x_right, y_top);
		Button btn_modify = (Button) popup.getContentView().findViewById(R.id.btn_modify);
		// The second button's label depends on the current layout mode.
		if(bigPicture){
			btn_modify.setText("小图浏览");
		}else{
			btn_modify.setText("大图浏览");
		}
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_unscramble:
					LogManager.logDebug(TAG, " btn_unscramble ");
					popup.dismiss();
					openActivityForResult(GalleryActivity.class, REQUEST_PICK_IMAGES);
					break;
				case R.id.btn_modify:
					LogManager.logDebug(TAG, " btn_modify ");
					popup.dismiss();
					LogManager.logDebug(TAG, "bigPicture="+bigPicture);
					// Flips the shared layout mode, then reloads records from the database and
					// rebinds every created page.
					if(bigPicture){
						bigPicture = false;
					}else{
						bigPicture = true;
					}
					loadRecords();
					break;
				}
			}

		};
		View btn_unscramble = popup.getContentView().findViewById(R.id.btn_unscramble);
		btn_unscramble.setOnClickListener(listener);
		btn_modify.setOnClickListener(listener);
	}
}
