/*
 * A fragment that shows the logged-in user's family health page: a header for the selected family
 * member, that member's most recent medical visits, and lists of exception reports and exception
 * indicators. Each section is first filled from local database tables, then refreshed by network
 * requests whose callbacks rewrite those tables and post UI updates through handler. currentFamily
 * is the shared selection behind every query, and familyList is reloaded from the database with
 * the self-registered member moved to the front. The fragment registers with CallbackDispatcher in
 * onCreateView and unregisters in onDestroyView, and those callbacks drive most reloads. In-flight
 * calls are kept by URL, so a new request for the same URL cancels the previous one.
 */
package com.jalvirix.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.HealthyDocExceptionIndexDao;
import com.jalvirix.db.HealthyDocExceptionReportDao;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.ReportCategoryDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.HealthyDocExceptionIndex;
import com.jalvirix.entities.HealthyDocExceptionReport;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnCloseListener;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnDismissListener;
import com.jalvirix.listener.OnFinishListener;
import com.jalvirix.listener.OnDetailItemListener;
import com.jalvirix.listener.OnRefreshListener;
import com.jalvirix.ui.adapter.FamilyAdapter;
import com.jalvirix.ui.adapter.HealthyDocExceptionIndexAdapter;
import com.jalvirix.ui.adapter.HealthyDocExceptionReportAdapter;
import com.jalvirix.ui.activity.records.MedicalActivity;
import com.jalvirix.ui.activity.records.MedicalDetailActivity;
import com.jalvirix.ui.activity.records.UpLoadMedicaRecordActivity;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.ExceptionIndexActivity;
import com.jalvirix.ui.activity.user.ExceptionIndicatorActivity;
import com.jalvirix.ui.activity.user.ExceptionReportActivity;
import com.jalvirix.ui.activity.user.FriendInfoActivity;
import com.jalvirix.ui.activity.user.ReportDetailsActivity;
import com.jalvirix.ui.base.BaseFragment;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an HttpCallback, the fragment itself receives replies for both the medical-record request and
 * the category request, and onResponse/onFailure tell them apart by comparing the request URL with
 * the two URL constants.
 */
public class FamilyFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnRefreshListener, OnFinishListener, OnDataChangeListener,
		OnDetailItemListener, OnCloseListener, OnDismissListener, HttpCallback {

	private static final String TAG = "FamilyFragment";

	/**
	 * Serves both as the key in pendingCalls and as the value compared with the reply's request
	 * URL, so the medical-record branch in onResponse runs only when that URL string equals this
	 * constant exactly.
	 */
	private static final String MEDICAL_RECORD_URL = ApiUrls.findReportUrl;

	private static final String REPORT_CATEGORY_URL = ApiUrls.getReportTypeListUrl;

	private ImageView myselfThumbnail;
	private LinearLayout headThumbnailLayout, nonHeadThumbnailLayout;
	private RelativeLayout familyDescLayout;
	private TextView nameText, nameAgeText, percentText;

	private LinearLayout recentLayout;

	/**
	 * Filled only by loadFamilies, which clears and refills this same instance instead of
	 * reassigning it, so the reference handed to FamilyAdapter in showSwitchDialog stays the one
	 * being updated.
	 */
	private List<FamilyMember> familyList = new ArrayList<FamilyMember>();

	/**
	 * May be null when the account has no family members. Most handlers check for null, but the
	 * switch-dialog item click reads familyId directly.
	 */
	private FamilyMember currentFamily;

	/**
	 * Issues both the per-member medical record request and the report category request, each with
	 * this fragment as the callback.
	 */
	private RegistrationApi medicalRecordRequests = new BaseApi<RegistrationApi>().resolveApi(BaseApi.ApiType.MEDICAL);

	/**
	 * Holds up to four records from queryRecentRecords, but showRecentRecords binds only the first
	 * three, and the recent_item clicks index into this list directly.
	 */
	private List<MedicalLRecord> recentRecords = new ArrayList<MedicalLRecord>();

	/**
	 * Created once, together with switchDialog, on the first showSwitchDialog call and reused
	 * afterwards; it is also used to mark the selected member.
	 */
	private FamilyAdapter familySwitchAdapter;
	private Dialog switchDialog;
    private LinearLayout switchPersonLayout; //切换亲友
	
	/**
	 * Used only for getRecordStatus, whose single reply carries both the exception report list and
	 * the exception indicator list.
	 */
	private HospitalApi healthyDocRequests = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);

	//异常报告
	private List<HealthyDocExceptionReport> exceptionReports = new ArrayList<HealthyDocExceptionReport>();
	/**
	 * Rebuilt from scratch whenever the report list is refreshed; it is never updated in place.
	 */
	private HealthyDocExceptionReportAdapter exceptionReportAdapter;
	private ListView exceptionReportListView;
	private RelativeLayout exceptionReportLayout;
	private TextView numOfExReportsText;
	private TextView exceptionReportMoreText,unsupportText;
	
	//异常指标
	private List<HealthyDocExceptionIndex> exceptionIndexes = new ArrayList<HealthyDocExceptionIndex>();
	private HealthyDocExceptionIndexAdapter exceptionIndexAdapter;
	private ListView exceptionIndexListView;
	private RelativeLayout exceptionIndexLayout;
	private TextView numOfItemsText;
	private LinearLayout exceptionReportContainer; //异常报告相关视图的容器
	private LinearLayout exceptionIndexContainer; //异常指标相关视图的容器

	//进行中的请求池
	private Map<String, Call> pendingCalls = new HashMap<>();
	
    //未登录状态时的显示
	private TextView guildLoginText; //登录体验更多服务的文字
	private ImageView guildLogo; //未登录时头上带指引的图标
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, binds views, registers every CallbackDispatcher listener, then branches
	 * on login state. Recent records and exception lists are not loaded here; they arrive later
	 * through the dispatcher callbacks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_family_record,
				null);
		bindViews(view);
		registerDataChangeListener();
		registerDismissListener();
		registerDetailItemListener();
		registerCloseListener();
		CallbackDispatcher.getInstance().addRefreshListener(this);
		CallbackDispatcher.getInstance().addFinishListener(this);

		// Must run before either branch below, because it assigns nameText, nameAgeText and
		// percentText, which both branches and updateCurrentFamily write to.
		bindHeader();

		// loadFamilies has to come before updateCurrentFamily: currentFamily is still null at this
		// point, so updateCurrentFamily takes familyList[0], which is the self-registered member
		// after loadFamilies reorders the list.
		if (isLoggedIn()) {
			requestCategories();
			switchPersonLayout.setVisibility(View.VISIBLE);
			exceptionIndexContainer.setVisibility(View.VISIBLE);
			loadFamilies();
			updateCurrentFamily();
			LogManager.logDebug(TAG, "onCreateView()里的mCurSelFamily=" + currentFamily);
		} else {
			// Logged-out placeholder. INVISIBLE keeps the switch control's space in the layout,
			// while the exception containers use GONE and collapse.
			myselfThumbnail.setImageResource(R.drawable.ic_personage);
			nameText.setText("未登录");
			percentText.setVisibility(View.GONE);
			guildLoginText.setText("登录体验更多服务");
			guildLogo.setVisibility(View.GONE);
			switchPersonLayout.setVisibility(View.INVISIBLE);
			recentLayout.setVisibility(View.VISIBLE);
			showFirstRecentItemOnly();
			exceptionReportContainer.setVisibility(View.GONE);
			exceptionIndexContainer.setVisibility(View.GONE);
		}

		return view;
	}
	
	/**
	 * CallbackDispatcher calls this through the finish listener registered in onCreateView;
	 * reloadFamilies triggers it right after updating currentFamily, so both exception lists
	 * follow the newly selected member.
	 */
	@Override
	public void onFinish() {
		refreshExceptionViews();
	}
	
	/**
	 * Routes most clickable views to this fragment's onClick, which dispatches on view id. This
	 * method must run before bindHeader and anything else that reads these fields.
	 */
	private void bindViews(View view) {
		myselfThumbnail = (ImageView) view.findViewById(R.id.img_myself_thumbnail);
		headThumbnailLayout = (LinearLayout) view.findViewById(R.id.head_thumbnail_layout);
		nonHeadThumbnailLayout = (LinearLayout) view.findViewById(R.id.non_head_thumbnail_layout);
		// 用户简介
		familyDescLayout = (RelativeLayout) view.findViewById(R.id.familys_decs_layout);

		view.findViewById(R.id.img_myself_def_thumbnail).setOnClickListener(this);
		view.findViewById(R.id.tv_add_self).setOnClickListener(this);
		view.findViewById(R.id.tv_add_family).setOnClickListener(this);
		view.findViewById(R.id.tv_add_self_2).setOnClickListener(this);
		view.findViewById(R.id.perfect_info).setOnClickListener(this);
		view.findViewById(R.id.perfect_info_s).setOnClickListener(this);
		view.findViewById(R.id.layout_checkReport).setOnClickListener(this);
		view.findViewById(R.id.layout_medicalReport).setOnClickListener(this);
		view.findViewById(R.id.layout_history).setOnClickListener(this);
		// 最近就诊
		recentLayout = (LinearLayout) view.findViewById(R.id.layout_recent);
		recentLayout.getChildAt(0).setOnClickListener(this);
		view.findViewById(R.id.layout_recent_more).setOnClickListener(this);
		
		//异常报告
		exceptionReportListView=(ListView) view.findViewById(R.id.list_exceptionreport);
		exceptionReportListView.setOnItemClickListener(this);
		exceptionReportLayout=(RelativeLayout)view.findViewById(R.id.layout_exceptionreport);
		exceptionReportMoreText=(TextView) view.findViewById(R.id.tv_exceptionreport_more);
		unsupportText=(TextView) view.findViewById(R.id.tv_unsurpport);
		numOfExReportsText=(TextView)view.findViewById(R.id.tv_numOfExReports);
		exceptionReportMoreText.setOnClickListener(this);
		exceptionReportLayout.setOnClickListener(this);
		
		//异常指标
		exceptionIndexListView=(ListView) view.findViewById(R.id.list_exceptionIndex);
		exceptionIndexListView.setOnItemClickListener(this);
		exceptionIndexLayout=(RelativeLayout) view.findViewById(R.id.layout_exceptionIndex);
		// Kept as a local variable because only its click listener is needed; onClick handles it
		// under the same case as the whole indicator row.
		TextView exceptionIndexMoreText=(TextView)view.findViewById(R.id.tv_exceptionIndex_more);
		numOfItemsText=(TextView)view.findViewById(R.id.tv_numOfItems);
		
		//未登录状态下的对象
		guildLoginText=(TextView)view.findViewById(R.id.guildlogin);
		guildLogo=(ImageView)view.findViewById(R.id.guild_logo);
		
		switchPersonLayout=(LinearLayout)view.findViewById(R.id.switch_person); //切换亲友
		
		exceptionReportContainer=(LinearLayout) view.findViewById(R.id.exception_report); //异常报告相关的视图的容器
		exceptionIndexContainer=(LinearLayout) view.findViewById(R.id.exception_index); //异常指标相关视图的容器
		
		switchPersonLayout.setOnClickListener(this);
		guildLogo.setOnClickListener(this);
		guildLoginText.setOnClickListener(this);
		exceptionIndexMoreText.setOnClickListener(this);
		exceptionIndexLayout.setOnClickListener(this);
		myselfThumbnail.setOnClickListener(this);
	}
	
	/**
	 * Leaves child 0 untouched, shows child 1 and hides every later child. With five children, for
	 * example, child 1 is visible and children 2, 3 and 4 become GONE.
	 */
	private void showFirstRecentItemOnly() {
		for (int i = 1; i < recentLayout.getChildCount(); i++) {
			if (i == 1) {
				recentLayout.getChildAt(i).setVisibility(View.VISIBLE);
			} else {
				recentLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Work is posted to handler because this is also reached from network callbacks. A size of
	 * four takes the ">= 3" branch, so a fourth record is never displayed. An empty list hides the
	 * whole section.
	 */
	private void showRecentRecords() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!recentRecords.isEmpty()) {
					recentLayout.setVisibility(View.VISIBLE);
					if (recentRecords.size() >= 3) {
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_2), recentRecords.get(1));
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_3), recentRecords.get(2));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.VISIBLE);
					} else if (recentRecords.size() == 2) {
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_2), recentRecords.get(1));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.GONE);
					} else if (recentRecords.size() == 1) {
						bindRecord((ViewGroup) recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.GONE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.GONE);
					}
				} else {
					recentLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Fills the item's first three children with time, hospital and department, and makes the row
	 * clickable so onClick can dispatch on its recent_item id.
	 */
	private void bindRecord(ViewGroup itemLayout, MedicalLRecord record) {
		String checkTimeText = record.checkTime;
		//去掉checkTimeText字符串第一个'-'及其左边的部分后显示
		((TextView) itemLayout.getChildAt(0)).setText(checkTimeText.substring(checkTimeText.indexOf("-") + 1, checkTimeText.length()));
		((TextView) itemLayout.getChildAt(1)).setText(record.checkhospitalname);
		((TextView) itemLayout.getChildAt(2)).setText(record.departmentname);
		itemLayout.setOnClickListener(this);
	}

	/**
	 * Looks the header text views up inside headThumbnailLayout and forces that layout visible
	 * while hiding the no-thumbnail and description layouts. reloadFamilies calls it again, so
	 * this visibility state is reapplied after every reload.
	 */
	private void bindHeader() {
		nameText = (TextView) headThumbnailLayout.findViewById(R.id.tv_name);
		nameAgeText = (TextView) headThumbnailLayout.findViewById(R.id.tv_name_age);
		percentText = (TextView) headThumbnailLayout.findViewById(R.id.tv_percent);
		percentText.setOnClickListener(this);

		headThumbnailLayout.setVisibility(View.VISIBLE);
		nonHeadThumbnailLayout.setVisibility(View.GONE);
		familyDescLayout.setVisibility(View.GONE);
	}
    /**
     * 查找某个亲友是否在家庭列表中
     * @param familyId
     */
	private boolean hasFamily(int familyId) {
		// Linear scan by familyId. updateCurrentFamily passes -1 when there is no member, and that
		// id is expected to match no entry.
		for (FamilyMember familyMember : familyList) {
			if (familyMember.familyId == familyId){
				return true;
			}
		}
		return false;
	}

    /**
     * 根据情况，得到最新的家庭信息，并更新头像部分
     */
	private void updateCurrentFamily() {
		// With currentFamily null and list [A(5), B(7)], the first case selects A. With
		// currentFamily id 7 and a freshly loaded list, the loop swaps in the new id-7 object, so
		// the selection is kept with refreshed fields. An empty list clears the selection and the
		// header shows placeholders.
		FamilyMember newFamily = currentFamily;
		//当前家庭为空且家庭列表不为空时，当前家庭取家庭列表的第一个，即本地数据库中排在首位的家庭
		if (newFamily == null && !familyList.isEmpty()) {
			currentFamily = familyList.get(0);
			newFamily = currentFamily;
		//当前家庭不为空而家庭列表为空时，当前家庭置为null
		} else if (familyList.isEmpty() && newFamily != null) {
			currentFamily = null;
			newFamily = null;
		//家庭列表不为空时，查找与原先亲友id一致的亲友并更新为当前家庭，以保持用户原来的选择
		} else if (!familyList.isEmpty()) {
			for (FamilyMember familyMember : familyList) {
				if (familyMember.familyId == currentFamily.familyId) {
					currentFamily = familyMember;
					newFamily = currentFamily;
					break;
				}
			}
		}

		// Catches a selected member who is no longer in the list. For example, if id 9 was
		// removed, the loop above finds nothing, hasFamily(9) is false, and the selection falls
		// back to familyList[0], or to null when the list is empty.
		if (!hasFamily(newFamily == null ? -1 : newFamily.familyId)) {
			currentFamily = familyList.size() > 0 ? familyList.get(0) : null;
			newFamily = currentFamily;
		}
		//刷新后头像变为新的亲友
		if (newFamily != null) {
			nameText.setText(newFamily.name);
			nameAgeText.setText(String.format(getString(R.string.age),
					newFamily.age));
			percentText.setText(newFamily.infoCompletion);
			ImageLoader.display(newFamily.headShotUrl, myselfThumbnail, buildImageOptions());
		} else {
			nameText.setText(R.string.user_name);
			nameAgeText.setText("");
			percentText.setText("0%");
			ImageLoader.display("", myselfThumbnail, buildImageOptions());
		}
	}
	
	//刷新异常报告及异常指标视图	
	public void refreshExceptionViews(){
		// First shows the rows cached for uid and the current member, then calls
		// requestExceptionReports, whose reply rewrites both tables and repaints both lists. With
		// no current member, the database step and the request are skipped, and the visibility
		// below is decided from whatever the list fields already hold.
		if (currentFamily!= null) {
			//刷新异常报告视图
			LogManager.logDebug(TAG, "initdataExceptionReport()执行了");
			String where = "uid="+getUid()+" AND personId='"+currentFamily.familyId+"'";
			LogManager.logDebug(TAG, "initdataExceptionReport()里的亲友id为"+currentFamily.familyId);
			exceptionReports = HealthyDocExceptionReportDao.findHealthyDocReportList(getActivity(), where, null, false);
			exceptionReportAdapter = new HealthyDocExceptionReportAdapter(getActivity(),
					exceptionReports);
			exceptionReportListView.setAdapter(exceptionReportAdapter);
			setListViewHeight(exceptionReportListView, exceptionReportAdapter,
					exceptionReports.size());
			//刷新异常指标视图
			LogManager.logDebug(TAG, "initdataExceptionIndex()执行了");
			String where1 = "uid="+getUid()+" AND personId='"+currentFamily.familyId+"'";
			exceptionIndexes = HealthyDocExceptionIndexDao.findHealthyDocIndexList(getActivity(), where1, null, false);
			exceptionIndexAdapter = new HealthyDocExceptionIndexAdapter(getActivity(),
					exceptionIndexes);
			exceptionIndexListView.setAdapter(exceptionIndexAdapter);
			setListViewHeight(exceptionIndexListView, exceptionIndexAdapter,
					exceptionIndexes.size());
			
	    	// A single request refreshes both sections, because the same reply carries both the
	    	// report list and the indicator list.
	    	requestExceptionReports(currentFamily.familyId+"");//请求服务器，获得响应后再更新数据库
		}
		
		LogManager.logDebug(TAG, "第1个exceptionReportList.size()="+exceptionReports.size());
		// An empty report list shows the bare title, makes the row unclickable, hides the "more"
		// text and shows the unsupported notice. An empty indicator list, by contrast, hides its
		// row entirely.
		if (exceptionReports.size()==0) {
			numOfExReportsText.setText("异常报告");
			exceptionReportLayout.setClickable(false); //异常报告的视图不可点击
			exceptionReportMoreText.setVisibility(View.GONE); //隐藏异常报告后面的更多
			unsupportText.setVisibility(View.VISIBLE); //不支持异常报告信息
		}else {
			exceptionReportLayout.setClickable(true);
			exceptionReportMoreText.setVisibility(View.VISIBLE);
			unsupportText.setVisibility(View.GONE);
		}
		LogManager.logDebug(TAG, "第1个exceptionIndexList.size()="+exceptionIndexes.size());
		if (exceptionIndexes.size()==0) {
			exceptionIndexLayout.setVisibility(View.GONE); //异常指标的视图不可见，即家庭病历界面不显示异常指标
		}else {
			exceptionIndexLayout.setVisibility(View.VISIBLE); //显示异常指标的视图
		}
	}
	
	//刷新异常指标视图
	public void refreshExceptionIndexViews(){
		// Same flow as refreshExceptionViews restricted to indicators: the cached rows are shown
		// first, then requestExceptionIndexes updates them from the server. The report section is
		// left as it is.
		if (currentFamily!= null) {
			//刷新异常指标视图
			LogManager.logDebug(TAG, "initdataExceptionIndex()执行了");
			String where = "uid="+getUid()+" AND personId='"+currentFamily.familyId+"'";
			exceptionIndexes = HealthyDocExceptionIndexDao.findHealthyDocIndexList(getActivity(), where, null, false);
			exceptionIndexAdapter = new HealthyDocExceptionIndexAdapter(getActivity(),
					exceptionIndexes);
			exceptionIndexListView.setAdapter(exceptionIndexAdapter);
			setListViewHeight(exceptionIndexListView, exceptionIndexAdapter,
					exceptionIndexes.size());
	    	requestExceptionIndexes(currentFamily.familyId+"");//请求服务器，获得响应后再更新数据库
		}
		
		LogManager.logDebug(TAG, "第1个exceptionIndexList.size()="+exceptionIndexes.size());
		if (exceptionIndexes.size()==0) {
			exceptionIndexLayout.setVisibility(View.GONE); //异常指标的视图不可见，即家庭病历界面不显示异常指标
		}else {
			exceptionIndexLayout.setVisibility(View.VISIBLE); //显示异常指标的视图
		}
	}
	
	//请求异常报告
	public void requestExceptionReports(final String personId) {
		// On an OK reply, cached rows for uid and personId are deleted, rebuilt from the JSON,
		// saved, and then repainted via handler. onFailure is empty, so network errors leave both
		// the tables and the views unchanged.
		healthyDocRequests.getRecordStatus(getActivity(), personId, new HttpCallback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body can be read only once, so the string is kept and reused for the status
				// check, parsing and the error message.
				String json = response.body().string();
				LogManager.logVerbose(TAG, "查询健康档案接口返回实体为＝"+json);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
					//清空该亲友的所有异常报告
					String where = "uid="+getUid()+" AND personId='"+personId+"'";
					List<HealthyDocExceptionReport> list = HealthyDocExceptionReportDao.findHealthyDocReportList(getActivity(), where, null, false);
					HealthyDocExceptionReportDao.deleteHealthyDocReportList(getActivity(), list);
					JSONObject data = JsonParseUtil.parseJsonObject(json).optJSONObject("data");
					JSONArray exceptionRport=data != null ? data.optJSONArray("exReportList") : null;
					// The displayed count comes from the server field, not from the list size; it
					// is declared final so the posted Runnable can read it.
					final String numOfExReports=data != null ? data.optString("numOfExReports") : "";
					List<HealthyDocExceptionReport> exceptionReportList = new ArrayList<HealthyDocExceptionReport>();
					if (data!=null&&data.length()>0) {
						for (int i = 0; exceptionRport != null && i < exceptionRport.length(); i++) {
							HealthyDocExceptionReport healthyDocExceptionReport = new HealthyDocExceptionReport();
							JSONObject item = exceptionRport.optJSONObject(i);
							healthyDocExceptionReport.mraid = item.optString("mraid");
							healthyDocExceptionReport.date = item.optString("date");
							healthyDocExceptionReport.hospitalName = item.optString("hospitalName");
							healthyDocExceptionReport.deptName = item.optString("deptName");
							healthyDocExceptionReport.uid=getUid();
							healthyDocExceptionReport.personId=personId;
							exceptionReportList.add(healthyDocExceptionReport);
						}
						// The field is replaced on the callback thread before the Runnable is
						// posted, and the Runnable reads the field, not the local list.
						exceptionReports = exceptionReportList;
						HealthyDocExceptionReportDao.saveHealthyDocReportList(getActivity(), exceptionReports);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The title first gets the server count, for example "(3)" when
								// numOfExReports is "3"; if the parsed list is empty, the next
								// branch overwrites it with the bare title.
								numOfExReportsText.setText("异常报告("+numOfExReports+")");
								LogManager.logDebug(TAG, "第2个exceptionReportList.size()="+exceptionReports.size());
								if (exceptionReports.size()==0) {
									numOfExReportsText.setText("异常报告");
									exceptionReportLayout.setClickable(false); //异常报告的视图不可点击
									exceptionReportMoreText.setVisibility(View.GONE); //隐藏异常报告后面的更多
									unsupportText.setVisibility(View.VISIBLE); //不支持异常报告信息
								}else {
									exceptionReportLayout.setClickable(true);
									exceptionReportMoreText.setVisibility(View.VISIBLE);
									unsupportText.setVisibility(View.GONE);
								}
								// A new adapter is built over the new list rather than refilling
								// the old one, so exceptionReportAdapter always matches
								// exceptionReports for onItemClick's getItem.
								exceptionReportAdapter = new HealthyDocExceptionReportAdapter(getActivity(),
										exceptionReports);
								exceptionReportListView.setAdapter(exceptionReportAdapter);
								exceptionReportAdapter.notifyDataSetChanged();
								setListViewHeight(exceptionReportListView, exceptionReportAdapter,
										exceptionReports.size());
								
							}
						});
						//清空该亲友的所有异常指标
						String where2 = "uid="+getUid()+" AND personId='"+personId+"'";
						List<HealthyDocExceptionIndex> list2 = HealthyDocExceptionIndexDao.findHealthyDocIndexList(getActivity(), where2, null, false);
						HealthyDocExceptionIndexDao.deleteHealthyDocIndexList(getActivity(), list2);
						// data is known to be non-null here because of the enclosing check, so no
						// null guard is needed before optJSONArray.
						JSONArray exceptionIndex=data.optJSONArray("exItemList");
						final String numOfItems=data.optString("numOfItems");
						List<HealthyDocExceptionIndex> exceptionIndexList = new ArrayList<HealthyDocExceptionIndex>();
						if (data!=null&&data.length()>0) {
							for (int i = 0; exceptionIndex != null && i < exceptionIndex.length(); i++) {
								HealthyDocExceptionIndex healthyDocExceptionIndex = new HealthyDocExceptionIndex();
								JSONObject item = exceptionIndex.optJSONObject(i);
								healthyDocExceptionIndex.itemId = item.optString("itemId");
								healthyDocExceptionIndex.projectId = item.optString("projectId");
								healthyDocExceptionIndex.projectName=item.optString("projectName");
								healthyDocExceptionIndex.checkResult = item.optString("checkResult");
								
								healthyDocExceptionIndex.uid=getUid();
								healthyDocExceptionIndex.personId=personId;
								exceptionIndexList.add(healthyDocExceptionIndex);
							}
							exceptionIndexes = exceptionIndexList;
							HealthyDocExceptionIndexDao.saveHealthyDocIndexList(getActivity(), exceptionIndexes);
							handler.post(new Runnable() {
								@Override
								public void run() {
									numOfItemsText.setText("异常指标("+numOfItems+")");
									LogManager.logDebug(TAG, "第2个exceptionIndexList.size()="+exceptionIndexes.size());
									if (exceptionIndexes.size()==0) {
										exceptionIndexLayout.setVisibility(View.GONE); //异常指标的视图不可见，即家庭病历界面不显示异常指标
									}else {
										exceptionIndexLayout.setVisibility(View.VISIBLE); //显示异常指标的视图
									}
									exceptionIndexAdapter = new HealthyDocExceptionIndexAdapter(getActivity(),
											exceptionIndexes);
									exceptionIndexListView.setAdapter(exceptionIndexAdapter);
									exceptionIndexAdapter.notifyDataSetChanged();
									setListViewHeight(exceptionIndexListView, exceptionIndexAdapter,
											exceptionIndexes.size());
								}
							});
						}
					}
				} else if (!handleErrorResponse(json)) {
					JSONObject object = JsonParseUtil.parseJsonObject(json);
					if (object != null) {
						showToast(getActivity(), object.optString("msg"), true);
					}
				}
			}
		});
	}
	
	//请求异常指标
		public void requestExceptionIndexes(final String personId) {
			// Same request as requestExceptionReports, but only the indicator half of the reply is
			// applied. Cached indicators are deleted as soon as the status is OK, and report rows
			// and views are not touched.
			healthyDocRequests.getRecordStatus(getActivity(), personId, new HttpCallback() {
				
				@Override
				public void onFailure(Call call, IOException e) {
					
				}
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String json = response.body().string();
					LogManager.logVerbose(TAG, "查询健康档案接口返回实体为＝"+json);
					if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
						//清空该亲友的所有异常指标
						String where2 = "uid="+getUid()+" AND personId='"+personId+"'";
						List<HealthyDocExceptionIndex> list2 = HealthyDocExceptionIndexDao.findHealthyDocIndexList(getActivity(), where2, null, false);
						HealthyDocExceptionIndexDao.deleteHealthyDocIndexList(getActivity(), list2);
						JSONObject data = JsonParseUtil.parseJsonObject(json).optJSONObject("data");
						JSONArray exceptionIndex=data != null ? data.optJSONArray("exItemList") : null;
						final String numOfItems=data != null ? data.optString("numOfItems") : "";
						List<HealthyDocExceptionIndex> exceptionIndexList = new ArrayList<HealthyDocExceptionIndex>();
						if (data!=null&&data.length()>0) {
							for (int i = 0; exceptionIndex != null && i < exceptionIndex.length(); i++) {
								HealthyDocExceptionIndex healthyDocExceptionIndex = new HealthyDocExceptionIndex();
								JSONObject item = exceptionIndex.optJSONObject(i);
								healthyDocExceptionIndex.itemId = item.optString("itemId");
								healthyDocExceptionIndex.projectId = item.optString("projectId");
								healthyDocExceptionIndex.projectName=item.optString("projectName");
								healthyDocExceptionIndex.checkResult = item.optString("checkResult");
								
								healthyDocExceptionIndex.uid=getUid();
								healthyDocExceptionIndex.personId=personId;
								exceptionIndexList.add(healthyDocExceptionIndex);
							}
							exceptionIndexes = exceptionIndexList;
							HealthyDocExceptionIndexDao.saveHealthyDocIndexList(getActivity(), exceptionIndexes);
							handler.post(new Runnable() {
								@Override
								public void run() {
									numOfItemsText.setText("异常指标("+numOfItems+")");
									LogManager.logDebug(TAG, "第2个exceptionIndexList.size()="+exceptionIndexes.size());
									if (exceptionIndexes.size()==0) {
										exceptionIndexLayout.setVisibility(View.GONE); //异常指标的视图不可见，即家庭病历界面不显示异常指标
									}else {
										exceptionIndexLayout.setVisibility(View.VISIBLE); //显示异常指标的视图
									}
									exceptionIndexAdapter = new HealthyDocExceptionIndexAdapter(getActivity(),
											exceptionIndexes);
									exceptionIndexListView.setAdapter(exceptionIndexAdapter);
									exceptionIndexAdapter.notifyDataSetChanged();
									setListViewHeight(exceptionIndexListView, exceptionIndexAdapter,
											exceptionIndexes.size());
								}
							});
						}
					} else if (!handleErrorResponse(json)) {
						JSONObject object = JsonParseUtil.parseJsonObject(json);
						if (object != null) {
							showToast(getActivity(), object.optString("msg"), true);
						}
					}
				}
			});
		}
	
	/**
	 * Both overloads call ListViewUtils.setListViewHeight with the list view and two zeros; the
	 * adapter and count arguments are not read. There are two overloads only to accept the two
	 * adapter types.
	 */
	private void setListViewHeight(ListView listView,
			HealthyDocExceptionReportAdapter adapter, int count) {
		ListViewUtils.setListViewHeight(listView,0,0);
	}
	
	private void setListViewHeight(ListView listView,
			HealthyDocExceptionIndexAdapter adapter, int count) {
		ListViewUtils.setListViewHeight(listView,0,0);
	}

	/**
	 * 本地数据库中查找本人
	 */
	private FamilyMember querySelfMember() {
		// Looks up the cached row flagged isregbyself=1 for the current uid. Any exception from
		// the query is swallowed and null is returned.
		FamilyMember user = null;
		try {
			String where = "userID=" + getUid() + " AND isregbyself=1";
			user = CacheEntityDao.findCacheEntity(getActivity(), where, null, false);
		} catch (Exception e) {
		}
		return user;
	}

	/**
	 * 本地数据库中加载家庭列表
	 */
	private void loadFamilies() {
		// Rows are queried for the current uid, then every member with isRegisteredBySelf == 1 is
		// inserted at index 0. Rows [B(0), S(1), C(0)] become [S, B, C]. A null result leaves
		// familyList unchanged.
		String where = "userID=" + getUid();
		List<FamilyMember> list = CacheEntityDao.findCacheEntityList(getActivity(), where, "isregbyself,familyid", true);
        //整理成本人在第一个的列表
		if (list != null) {
			List<FamilyMember> newList = new ArrayList<FamilyMember>(list.size());
			for (FamilyMember familyMember : list) {
				if (familyMember.isRegisteredBySelf == 1) {
					newList.add(0, familyMember);
				} else {
					newList.add(familyMember);
				}
			}
			familyList.clear();
			familyList.addAll(newList);
		}
	}
	
	/**
	 * Each call queries StatefulEntityDao again; it returns an empty string when no account row
	 * has state=0.
	 */
	private String getUid() {
		UserAccount ui = StatefulEntityDao.findOne(getActivity(),"state=0",null,false);
		return ui != null ? ui.getUid() : "";
	}

	/**
	 * 该方法的作用是从本地数据库中重新的获取本地的家庭列表，并绑定用户头像信息，再更新目前家庭的成员
	 */
	private void reloadFamilies() {
		// Posted so it runs on the handler's thread and after any earlier posts. dispatchFinish
		// runs last, so any finish listener, this fragment's onFinish included, sees the reloaded
		// familyList and currentFamily.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadFamilies();
				bindHeader();
				updateCurrentFamily();
				CallbackDispatcher.getInstance().dispatchFinish();
			}
		});
	}

	private void reloadRecentRecords() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 查询最近就诊记录
				String familyId = currentFamily != null ? (currentFamily.familyId + "") : "-1";
				recentRecords.clear();
				recentRecords.addAll(queryRecentRecords(familyId));

				showRecentRecords();
			}
		});
	}

	/**
	 * 加载指定的familyId的最新的就诊信息记录（仅仅针对本地的数据库）
	 * @param familyId，最近就诊记录的用户id。
	 */
	private void updateRecentRecords(String familyId) {
		// 加载最近就诊信息
		recentRecords.clear();
		recentRecords.addAll(queryRecentRecords(familyId));

		showRecentRecords();
	}

	/**
	 * 根据选中的家庭成员ID，请求其就诊记录
	 * @param familyId
	 */
	private void requestMedicalRecords(int familyId) {
		// Cancels and replaces any earlier medical-record call, so only the latest one stays in
		// pendingCalls. The reply is saved under whatever currentFamily holds when it arrives, not
		// under the id passed here.
		cancelRequest(MEDICAL_RECORD_URL);
		Call call = medicalRecordRequests.getPatientDetail(getActivity(), this, "" + familyId);
		pendingCalls.put(MEDICAL_RECORD_URL, call);
	}

	/**
	 * The reply clears the ReportCategory table and refills it, which sets the order that
	 * findCategoryIndex searches.
	 */
	private void requestCategories() {
		cancelRequest(REPORT_CATEGORY_URL);
		Call call = medicalRecordRequests.getCardList(getContext(),this);
		pendingCalls.put(REPORT_CATEGORY_URL, call);
	}

	/**
	 * 更新选中的家庭和相关的就诊信息
	 * @param index，家庭列表选中的亲友索引
	 */
	private void selectFamily(int index) {
		// index must be valid for familyList; onDismiss passes 0 and onItemClick passes the dialog
		// position. The header is not touched here, so callers run updateCurrentFamily afterwards.
		if (!familyList.isEmpty()) {
			FamilyMember newFamily = familyList.get(index);
			currentFamily = newFamily;
			//从本地数据库更新选中亲友的最近就诊信息
			updateRecentRecords(newFamily.familyId + "");
			//请求对应亲友的就诊信息
			requestMedicalRecords(newFamily.familyId);
		}
	}

	/**
	 * Attachments are deleted before their parent records because they are found through each
	 * record's checkTime, hospital, department, rid and mid, which are the same fields
	 * saveMedicalRecords stamps on them.
	 */
	private void deleteLocalRecords(String familyId) {
		List<MedicalLRecord> recordList = MedicalRecordDbHelper.findList(getContext(), "rid='" + familyId + "'", "createtime", true);
		for (MedicalLRecord record : recordList) {
			String where = "checktime='" + escapeSql(record.checkTime) + "' AND checkhospitalname='" + 
			escapeSql(record.checkhospitalname) + "' AND departmentname='" + escapeSql(record.departmentname) + "' AND raid='" +
			record.rid + "' AND reportId='" + record.mid + "'";
			List<MedicalRecordAttach> attachList = MedicalRecordAttachDbHelper.findList(getContext(), where, null, true);
			MedicalRecordAttachDbHelper.deleteList(getContext(), attachList);
		}

		MedicalRecordDbHelper.deleteList(getContext(), recordList);
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value fits inside a quoted SQL literal: "a'b" becomes
		// "a''b". null is returned as null, and string concatenation then writes it as the text
		// "null".
		return value != null ? value.replace("'", "''") : null;
	}

	/**
	 * Each element of the "data" array is saved as a record, and its "attachlist" entries are
	 * saved with the parent's checkTime, hospital, department, rid, mid, type and uploadType so
	 * that deleteLocalRecords can find them later.
	 */
	private void saveMedicalRecords(JSONObject resp, String familyId) {
		JSONArray records = resp.optJSONArray("data");
		for (int i = 0; i < records.length(); i++) {
			JSONObject jo = records.optJSONObject(i);
			MedicalLRecord item = JsonParseUtil.parseMedicalRecord(jo, familyId);

			MedicalRecordDbHelper.save(getContext(), item);
			
			JSONArray jArray = jo.optJSONArray("attachlist");
			LogManager.logDebug(TAG, item.toString());
			for (int j = 0; j < jArray.length(); j++) {
				MedicalRecordAttach record = JsonParseUtil.parseMedicalRecordAttach(jArray.optJSONObject(j), item.checkTime, item.checkhospitalname,
						item.departmentname, "" + item.rid, item.mid, item.type, item.uploadType);
				MedicalRecordAttachDbHelper.save(getContext(), record);
				LogManager.logDebug(TAG, record.toString());
			}
		}
	}

	/**
	 * 加载familyId对应的就医信息记录
	 * @param familyId
	 * @return 就医信息列表
	 */
	private List<MedicalLRecord> queryRecentRecords(String familyId) {
		// Rows for the member, sorted by checktime with the DAO's boolean flag set to true. At
		// most the first four are kept: six rows give the first four, and three rows give all
		// three.
		List<MedicalLRecord> list = MedicalRecordDbHelper.findList(getContext(), "rid='" + familyId + "'", "checktime", true);

		List<MedicalLRecord> records = new ArrayList<MedicalLRecord>();

		//最多选择最近的四条记录
		if (list != null) {
			if (list.size() > 4) {
				for (int i = 0; i < list.size() && i < 4; i++) {
					records.add(list.get(i));
				}
			} else {
				records.addAll(list);
			}
		}

		return records;
	}

	// 根据名称查找报告类别的索引
	private int findCategoryIndex(String name) {
		// Cuts the name to its first two characters, then returns the position of the first
		// category with that exact name. It returns 0 when the table is empty, null, or has no
		// match, so an unmatched label opens the same type as index 0.
		int selectedIndex = 0;
		List<ReportCategory> list = ReportCategoryDao.findAll(getContext());
		if (list != null) {
			if (name.length() > 2) {
				name = name.substring(0, 2);
			}
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).name.equals(name)) {
					selectedIndex = i;
					break;
				}
			}
		}

		return selectedIndex;
	}


	/**
	 * The record is wrapped in a HashMap under "data" because putExtra accepts a Serializable. The
	 * "uploading" flag tells the detail screen whether UploaderHelper's current upload is this
	 * member's record.
	 */
	private void openMedicalRecord(MedicalLRecord record) {
		Intent intent = new Intent(getActivity(), MedicalDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		HashMap<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
		map.put("data", record);
		intent.putExtra("data", map);
		intent.putExtra("uploading", isCurrentRecord(currentFamily.familyId,
						record.checkTime, record.checkhospitalname, record.departmentname));
		startActivity(intent);
	}

	private boolean isCurrentRecord(int formId,
			String checkTime, String hospitalName, String department) {
		UploaderHelper uploader = UploaderHelper.getInstance();
		int curFormId = uploader.getFormId();
		String curCheckTime = uploader.getCheckTime();
		String curHospitalName = uploader.getHospitalName();
		String curDepartment = uploader.getDepartment();

		// equals is called on the uploader's values, so all three strings must be non-null when
		// this runs.
		return formId == curFormId && curCheckTime.equals(checkTime)
				&& curDepartment.equals(department) && curHospitalName.equals(hospitalName);
	}

	private void openMedicalActivity(String id, String type) {
		Intent intent = new Intent(getActivity(), MedicalActivity.class);
		intent.putExtra("rid", id);
		intent.putExtra("type", type);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void startActivityWithId(Class<?> cls, String familyId) {
		Intent intent = new Intent(getActivity(), cls);
		// The extra key is spelled "faimyId" exactly, and the receiving activities must read that
		// same key.
		intent.putExtra("faimyId", familyId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void openFriendInfo(String rid) {
		Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
		// rid must parse as a decimal int; the caller passes currentFamily.familyId as a string.
		intent.putExtra("id", Integer.parseInt(rid));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	protected void startActivityWithLabel(Class<?> cls, final String status, final String label) {
		Intent intent = new Intent(getActivity(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// status is stored under "label", and label is stored under "extra".
		intent.putExtra("label", status);
		intent.putExtra("extra", label);
		startActivity(intent);
	}

	protected void startActivityForResultCode(Class<?> cls, final int resultCode){
        Intent intent = new Intent(getActivity(), cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The second argument is passed as the request code; onActivityResult here only forwards
        // to super.
        startActivityForResult(intent, resultCode);
    }

	private void openUploadActivity( ArrayList<String> param) {
		Intent intent = new Intent(getActivity(), UpLoadMedicaRecordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putStringArrayListExtra("data", param);
		// -1 is sent when no member is selected.
		intent.putExtra("familyId", currentFamily == null ? -1 : currentFamily.familyId);
		startActivity(intent);
	}

	/**
	 * The dialog and adapter are built once over familyList with this fragment as the item
	 * listener, so picks arrive in onItemClick. Each call re-marks the current member before
	 * showing, and a dialog that is already visible is not shown again.
	 */
	private void showSwitchDialog() {
		if (switchDialog == null) {
			FamilyAdapter adapter = new FamilyAdapter(getContext(), familyList, true);
			switchDialog = DialogHelper.showListDialog(getContext(), this, adapter);
			familySwitchAdapter = adapter;
		}

		if (currentFamily != null) {
			familySwitchAdapter.setSelectedFamilyId(currentFamily.familyId);
		}

		if (!switchDialog.isShowing()) {
			if (switchDialog instanceof Dialog) {
				VdsAgent.showDialog((Dialog) switchDialog);
			} else {
				switchDialog.show();
			}
		}
	}

	private void dismissSwitchDialog() {
		if (switchDialog != null && switchDialog.isShowing()) {
			switchDialog.dismiss();
		}
	}

	/**
	 * Builds a new options object on each call. Empty or failed URIs show ic_personage, images
	 * fade in over 300 ms, and RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
		return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_personage)
			.showImageOnFail(R.drawable.ic_personage)
			.cacheInMemory(true)
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
			.displayer(new FadeInBitmapDisplayer(300))
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	// 注册和反注册监听
	private void registerDataChangeListener() {
		CallbackDispatcher.getInstance().addDataChangeListener(this);
	}

	private void unregisterDataChangeListener() {
		CallbackDispatcher.getInstance().removeDataChangeListener(this);
	}

	private void registerDismissListener() {
		CallbackDispatcher.getInstance().addDismissListener(this);
	}

	private void unregisterDismissListener() {
		CallbackDispatcher.getInstance().removeDismissListener(this);
	}

	private void registerDetailItemListener() {
		CallbackDispatcher.getInstance().addDetailItemListener(this);
	}

	private void registerCloseListener() {
		CallbackDispatcher.getInstance().addCloseListener(this);
	}

	private void unregisterCloseListener() {
		CallbackDispatcher.getInstance().removeCloseListener(this);
	}

	private void unregisterDetailItemListener() {
		CallbackDispatcher.getInstance().removeDetailItemListener(this);
	}

	/**
	 * Cancels every stored call that is not already cancelled but leaves the entries in
	 * pendingCalls.
	 */
	private void cancelAllRequests() {
		Collection<Call> requests = pendingCalls.values();
		for (Call call : requests) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * The entry is removed before cancelling, so the URL key is free for the replacement call
	 * stored right after by the callers.
	 */
	private void cancelRequest(String baseUrl) {
		if (pendingCalls.containsKey(baseUrl)) {
			Call task = pendingCalls.remove(baseUrl);
			if (task != null && !task.isCanceled()) {
				task.cancel();
			}
		}
	}

	/**
	 * Only failures for the medical-record URL with a selected member are logged; every other
	 * failure is ignored.
	 */
	@Override
	public void onFailure(Call call, IOException e) {
		String url = call.request().url().toString();

		if (url.equals(MEDICAL_RECORD_URL) && currentFamily != null) {
			LogManager.logDebug(TAG, " update medicalrecords error by family id : " + currentFamily.familyId);
		}
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		// On success, the request URL selects the branch. Medical records are deleted and re-saved
		// under the current member, then the recent list is reloaded on the handler. Categories
		// replace the table. On failure, handleErrorResponse gets the first chance, and otherwise
		// a toast shows the server message or a fallback string.
		String json = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + json);
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
			String url = response.request().url().toString();
			
			if (url.equals(MEDICAL_RECORD_URL)) {
				JSONObject obj =  JsonParseUtil.parseJsonObject(json);
				// Reads currentFamily at reply time, so a selection changed after the request was
				// sent determines where these records are stored.
				final String familyId = "" + currentFamily.familyId;
				deleteLocalRecords(familyId);
				saveMedicalRecords(obj, familyId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						recentRecords.clear();
						recentRecords.addAll(queryRecentRecords(familyId));
						showRecentRecords();
					}
				});
			} else if (url.equals(REPORT_CATEGORY_URL)) {
				ArrayList<ReportCategory> categories = GsonHelper.parseReportCategoryList(json);
				// Clearing first means the table holds only the latest list, and findCategoryIndex
				// positions follow its order.
				ReportCategoryDao.clear(getActivity());
				ReportCategoryDao.insertAll(getActivity(), categories);
			}
		} else {
			if (!handleErrorResponse(json)) {
				JSONObject o = JsonParseUtil.parseJsonObject(json);
				String msg;
				if (o != null) {
					msg = o.optString("msg");
				} else {
					msg = "";
				}
				// A missing JSON object and an empty "msg" both fall back to the
				// toast_get_medical_error resource.
				if (TextUtils.isEmpty(msg)) {
					ToastUtils.showToastRes(getContext(), R.string.toast_get_medical_error, Toast.LENGTH_SHORT);
				} else {
					showToast(getContext(), msg, true);
				}

			}
		}
	}

    /**
     * 重载家庭列表，并选择第一个亲友
     */
	@Override
	public void onDismiss() {
			// reloadFamilies posts its own Runnable first, and the handler runs posts in order, so
			// selectFamily(0) below sees the reloaded list and picks its first entry, which is the
			// self-registered member when one exists.
			LogManager.logDebug(TAG, "onUpdateFamilies : ");
			reloadFamilies();
			handler.post(new Runnable() {
				@Override
				public void run() {
				
					selectFamily(0);
					updateCurrentFamily();
					refreshExceptionViews();
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Cancels network calls, closes the dialog and stops the head-shot load, then removes
		// queued handler Runnables so none of them touch views after they are destroyed. The
		// refresh and finish listeners are removed only after super.onDestroyView.
		cancelAllRequests();
		dismissSwitchDialog();
		ImageLoader.cancelDisplay(myselfThumbnail);

		unregisterDataChangeListener();
		unregisterDismissListener();
		unregisterDetailItemListener();
		unregisterCloseListener();
		handler.removeCallbacksAndMessages(null);

		super.onDestroyView();

		CallbackDispatcher.getInstance().removeRefreshListener(this);
		CallbackDispatcher.getInstance().removeFinishListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// VdsAgent.onClick reports the click before dispatch. Most cases send logged-out users to
		// startLogin, and when logged in with no member and an empty list they open
		// AddPersonActivity.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.img_myself_def_thumbnail: // 无头像 并 无用户信息
		case R.id.tv_add_self:
		case R.id.tv_add_family:
		case R.id.tv_add_self_2:
			if (isLoggedIn()) {
				// Writes the shared static FeatureFlags.logLevel before opening AddPersonActivity;
				// other code reading that field sees the new value.
				FeatureFlags.logLevel = 2;
				openAddPerson();
			} else {
				startLogin();
			}
			break;

		case R.id.img_myself_thumbnail:
		case R.id.perfect_info: // 点击头像 完善信息
		case R.id.perfect_info_s:
		case R.id.tv_percent:
			if (isLoggedIn()) {
				if (currentFamily != null) {
					openFriendInfo(currentFamily.familyId + "");
				} else if (familyList.isEmpty()) {
					openAddPerson();
				}
			} else {
				startLogin();
			}
			break;

		case R.id.switch_person:
			if (!familyList.isEmpty()) {
				showSwitchDialog();
			} else {
				showToastRes(getContext(), R.string.toast_not_switch_friend, true);
			}
			break;
        //病历 
		case R.id.layout_medicalReport:
			if (isLoggedIn()) {
				if (currentFamily != null) {
					// The label is mapped to a category position by findCategoryIndex, and that
					// position is sent to MedicalActivity as the type string.
					int index = findCategoryIndex(getString(R.string.checkout_report)); 
					openMedicalActivity(String.valueOf(currentFamily.familyId),String.valueOf(index));
				} else if (familyList.isEmpty()) {
					openAddPerson();
				}
			} else {
				startLogin();
			}
			break;
        //检查报告
		case R.id.layout_checkReport:
			if (isLoggedIn()) {
				if (currentFamily != null) {
					int index = findCategoryIndex(getString(R.string.examination_report));
					openMedicalActivity(String.valueOf(currentFamily.familyId),String.valueOf(index));
				} else if (familyList.isEmpty()) {
					openAddPerson();
				}
			} else {
				startLogin();
			}
			break;
		case R.id.layout_history:
			if (isLoggedIn()) {
				if (currentFamily != null) {
                    //获取到就医种类的索引
					int index = findCategoryIndex(getString(R.string.physical_report));
                    //打开就医的历史界面
					openMedicalActivity(String.valueOf(currentFamily.familyId),String.valueOf(index));
				} else if (familyList.isEmpty()) {
					openAddPerson();
				}
			} else {
				startLogin();
			}
			break;
		// 查看更多外传参数0，进入全部就医列表
		case R.id.layout_recent_more:
			if (isLoggedIn()) {
				if (currentFamily != null) {
					// Type "0" is passed directly instead of a looked-up category index, which
					// opens the full record list.
					openMedicalActivity(String.valueOf(currentFamily.familyId), "0");
				}
			} else {
				startLogin();
			}
			break;
		case R.id.recent_item_1:
			// The three recent rows index recentRecords directly; a row is visible only when
			// showRecentRecords bound at least that many records.
			openMedicalRecord(recentRecords.get(0));
			break;
		case R.id.recent_item_2:
			openMedicalRecord(recentRecords.get(1));
			break;
		case R.id.recent_item_3:
			openMedicalRecord(recentRecords.get(2));
			break;
			
		case R.id.layout_exceptionreport:
		case R.id.tv_exceptionreport_more:
			if (isLoggedIn()) {
				if (currentFamily!= null) {
					startActivityWithId(ExceptionReportActivity.class, "" + currentFamily.familyId);
				}
			}else {
				startLogin();
			}
			break;
			
		case R.id.layout_exceptionIndex:
		case R.id.tv_exceptionIndex_more:
			if (isLoggedIn()) {
				if (currentFamily!= null) {
					startActivityWithId(ExceptionIndexActivity.class, "" + currentFamily.familyId);
				}
			}else {
				startLogin();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onAdd(FamilyMember familyMember, String label) {
      if(familyMember != null){
    	  currentFamily = familyMember;
      }

		reloadFamilies();   //重载家庭信息，并更新基本信息

		reloadRecentRecords(); //重载最近就诊信息

		handler.post(new Runnable() {

			@Override
			public void run() {
				refreshExceptionViews();
			}
		});
	}
	@Override
	public void onRemove(FamilyMember familyMember, String label) {
		// If the removed member was selected, updateCurrentFamily in reloadFamilies falls back to
		// the first entry, and the later posts load records and exceptions for that member.
		reloadFamilies();

		reloadRecentRecords();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				refreshExceptionViews();
			}
		});
	}

	@Override
	public void onResume() {
	 super.onResume();
	 // Page timing is tracked by pairing onPageStart here with onPageEnd in onPause under the same
	 // page name.
	 MobclickAgent.onPageStart("家庭病历");
	}
	
	@Override
	public void onPause() {
	 super.onPause();
	 MobclickAgent.onPageEnd("家庭病历");
	}


	private void openAddPerson() {
		Intent intent = new Intent(getActivity(), AddPersonActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// The three lists are told apart by parent id; R.id.list is the switch dialog's list. Its
		// positions are familyList indices because the adapter was built over that list. The steps
		// run in order: dismiss, select, mark the selection, repaint the header, refresh the
		// exceptions.
		if (parent.getId() == R.id.list) {
			LogManager.logDebug(TAG, "选择亲友1="+((FamilyMember) familySwitchAdapter.getItem(position)).name);
			LogManager.logDebug(TAG, "选择亲友2="+currentFamily.name);
			dismissSwitchDialog();
			selectFamily(position);
			familySwitchAdapter.setSelectedFamilyId(currentFamily.familyId);
			updateCurrentFamily();
			refreshExceptionViews();
		}else if (parent.getId()==R.id.list_exceptionreport) {
			LogManager.logDebug(TAG, "异常报告的item ----position:"+position+"----id----"+id);
			// The item comes from the adapter built on the last refresh; its mraid and personId
			// identify the report for ReportDetailsActivity.
			HealthyDocExceptionReport item = (HealthyDocExceptionReport) exceptionReportAdapter.getItem(position);
			LogManager.logDebug(TAG, "异常报告1="+item.mraid);
			Intent intent=new Intent(getActivity(),ReportDetailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
			intent.putExtra("mraid", item.mraid);
			intent.putExtra("personId", item.personId);
			startActivity(intent);
		}else if (parent.getId()==R.id.list_exceptionIndex) {
			LogManager.logDebug(TAG, "点击了异常指标的item ----position:"+position+"----id----"+id);
			// Only itemId is passed, so ExceptionIndicatorActivity must look up the indicator by
			// that id.
			HealthyDocExceptionIndex item = (HealthyDocExceptionIndex) exceptionIndexAdapter.getItem(position);
			LogManager.logDebug(TAG, "异常指标1="+item.projectName+":"+item.checkResult);
			Intent intent=new Intent(getActivity(),ExceptionIndicatorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("itemid", item.itemId);
			startActivity(intent);
		}
	}

	@Override
	public void onDetailItemAdd() {
		LogManager.logDebug(TAG, "onDetailItemAdd " + ActivityStack.getTopActivity().getClass().getSimpleName());
		// With nothing cached locally and a member selected, records are fetched from the server;
		// otherwise they are only re-read from the database.
		if (recentRecords.isEmpty() && currentFamily != null) {
			requestMedicalRecords(currentFamily.familyId);
		} else {
			reloadRecentRecords();
		}
		
	}

	@Override
	public void onRecordsRefreshed() {
		// Both reloads are posted, so they run after any handler work already queued.
		reloadRecentRecords();

		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionViews();
			}
		});
	}

	@Override
	public void onDetailItemRemove() {
		reloadRecentRecords();

		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionViews();
			}
		});
	}
	
	@Override
	public void onUpdateInfo() {
		LogManager.logDebug(TAG, "onUpdateInfo " + ActivityStack.getPreviousActivity().getClass().getSimpleName());
		// reload recent records
		reloadRecentRecords();

		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionViews();
			}
		});

		// When no MedicalActivity is on the activity stack, fresh records are also fetched for the
		// selected member.
		if (ActivityStack.findActivity("MedicalActivity") == null && currentFamily != null) {
			LogManager.logDebug(TAG, "onUpdateInfo MedicalActivity not exist");
			requestMedicalRecords(currentFamily.familyId);
		}
	}

	@Override
	public void onClose() {
		// Same behaviour as tapping the switch control: show the member dialog, or a toast when
		// the list is empty.
		if (!familyList.isEmpty()) {
			showSwitchDialog();
		} else {
			showToastRes(getContext(), R.string.toast_not_switch_friend, true);
		}
	}

	@Override
	public void onRefresh() {
		// Posted so that a dispatcher callback from any thread repaints the exception lists on the
		// handler's thread.
		handler.post(new Runnable() {
			public void run() {
				LogManager.logDebug(TAG, "解读成功后的回调");
				refreshExceptionViews();
			}
		});
	}
}
