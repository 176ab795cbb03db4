/*
 * Main screen of the app: a five-page pager driven by bottom tabs, plus a header whose buttons
 * change with the selected page. On creation it loads the health-info categories and looks up the
 * configured city's area; for a logged-in user it also syncs departments, the app version check
 * and blood types, registers for push, and asks for location permission. A granted location
 * permission starts a one-shot location fix, which in turn looks up the area again and the nearest
 * hospital. Most requests pass this activity as their callback, so onResponse and onFailure tell
 * replies apart by comparing the request URL with ApiUrls constants, and pendingRequests keeps one
 * in-flight call per URL. Results reach fragments and other screens through the CallbackDispatcher
 * singleton, while shared location and hospital state lives in the LocationHolder and
 * HospitalHolder singletons; every listener added to the dispatcher in onCreate is removed again
 * in onDestroy.
 */
package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.zxing.CaptureActivity;
import com.jalvirix.api.AreaApi;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.PushHelper;
import com.jalvirix.common.utils.AppUpdater;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.BloodTypeDao;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.MessageDbHelper;
import com.jalvirix.db.MsgRemindDbHelper;
import com.jalvirix.db.RelationShipDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.db.ZiXunTypeDao;
import com.jalvirix.listener.OnCompleteListener;
import com.jalvirix.listener.OnConfirmListener;
import com.jalvirix.listener.OnItemCheckedListener;
import com.jalvirix.entities.Area;
import com.jalvirix.entities.BloodType;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.Message;
import com.jalvirix.entities.MsgRemind;
import com.jalvirix.entities.RelationShip;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.entities.ZiXunType;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.adapter.MainPagerAdapter;
import com.jalvirix.ui.activity.records.ObtainRecordActivity;
import com.jalvirix.ui.activity.records.ObtainRecordResultActivity;
import com.jalvirix.ui.activity.records.UpLoadMedicaRecordActivity;
import com.jalvirix.ui.activity.user.ChooseArea;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.MessageCentreActivity;
import com.jalvirix.ui.activity.user.WelcomeActivity;
import com.jalvirix.ui.base.BaseFragmentActivity;
import com.jalvirix.ui.view.PromptDialog;
import com.jalvirix.ui.view.NoScrollViewPager;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.service.XGPushService;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance plays several roles at once: page listener for the pager, click handler for the
 * header and tabs, the shared HttpCallback for URL-keyed requests, and a CallbackDispatcher
 * listener for confirm events, download progress (onItemChecked) and forced-offline notices
 * (onComplete).
 */
public class MainActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, OnConfirmListener, OnItemCheckedListener, OnCompleteListener, HttpCallback {

    private static final String logTag = "MainActivity";
    /**
     * Request code for the capture screen opened after the camera permission is granted; its
     * result is handled in the first branch of onActivityResult.
     */
    protected static final int scanRequestCode = 100;
    /**
     * Passed when ObtainRecordActivity is started from a scan result; onActivityResult has no
     * branch for it, so that result only reaches the superclass.
     */
    protected static final int obtainRecordRequestCode = 101;
    private static final int chooseCityRequestCode = 1111;
    private static final int switchHospitalRequestCode = 1001;
    /**
     * One cap shared by three separate counters (location, city lookup, push registration). None
     * of the counters is ever reset, so each kind of retry happens at most five times for the life
     * of this activity instance.
     */
    private static final int maxRetryCount = 5;
    /**
     * Indexed directly by pager position in onPageSelected, so it needs one entry for each of the
     * adapter's pages (0 to 4); a page without an entry here would throw when selected.
     */
    private static final int[] titleResIds = new int[]{
            R.string.title_main, R.string.title_message,
            R.string.title_family_record, R.string.title_discover_record,
            R.string.title_person_center2};

    private LinearLayout bottomLayout;
    private ImageView warnIcon;
    private ImageView bottomWarnIcon;
    private ImageView myWarnIcon;
    private TextView titleText;
    /**
     * Stays -1 until an area lookup succeeds or the user picks a city; it is sent as a string
     * extra to ChooseHospitalActivity, so that screen gets "-1" when neither has happened yet.
     */
    private int areaId = -1;
    private TextView locationText;
    private NoScrollViewPager viewPager;
    private LocationClient locationClient;
    public LocationReceiver locationListener;
    /**
     * Read by configureLocation every time the client is reconfigured before a start.
     */
    private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Battery_Saving;
    private int locationRetryCount;
    private int cityRetryCount;
    private int pushRetryCount;
    /**
     * Filled either by the switch-hospital result or by the nearest-hospital response;
     * onPageSelected shows it as the title of page 0 whenever it is non-empty.
     */
    private String hospitalName;
    private String hospitalCode;
    /**
     * Both flags come from the version-check reply; 1 means a new version or a forced update, 0
     * means none. They are read later by the delayed runnable, the update dialog buttons and
     * onPermissionGranted, so they must be set before the dialog appears.
     */
    private int newVersionFlag;
    private int forceUpdateFlag;
    /**
     * Stays 0 until a hospital is chosen or the nearest-hospital lookup finds a stored match; it
     * is sent with dispatchSelectItem.
     */
    private int hospitalId = 0;

    private double latitude;
    private double longitude;
    private PromptDialog updateDialog;
    /**
     * The download dialog views are created only in showDownloadDialog and then updated from
     * onItemChecked as progress arrives.
     */
    private View downloadView;
    private Dialog downloadDialog;
    private LinearLayout.LayoutParams downloadLayoutParams;
    private TextView downloadProgressText;
    private ProgressBar downloadProgressBar;
    /**
     * Keyed by request URL, so each endpoint has at most one tracked call; cancelRequest drops and
     * cancels the old call before a new one is stored under the same key.
     */
    private Map<String, Call> pendingRequests = new HashMap<String, Call>();
    /**
     * Resolved once when the activity is built and reused by loadHealthCategories;
     * loadDepartmentsIfNeeded resolves its own instance of the same type.
     */
    private HospitalApi healthInfoApi = new BaseApi<HospitalApi>().resolveApi(ApiType.NONE);
    RegistrationApi medicalApi = new BaseApi<RegistrationApi>().resolveApi(ApiType.MEDICAL);

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * exit hint.
     */
    private long lastBackPressTime;

    /**
     * Returns the raw pixel width; showDownloadDialog takes 75 percent of it for the dialog width.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Switches to the application context before starting the push service, so the start request
     * does not hold a reference to the calling activity.
     */
    public static void startPushService(Context context) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, XGPushService.class);
        context.startService(intent);
    }

    /**
     * Order matters here: initViews must run before the two visibility updates because they use
     * views it looks up, and initLocationClient must run before any permission grant reaches
     * retryLocation. The location fix itself is not started here; it starts from
     * onPermissionGranted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogManager.logDebug(logTag, " oncreate !");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        loadHealthCategories();
        updateHeaderVisibility(0);
        updateTipVisibility(0);
        AppConfig.updateChecked = true;
        initLocationClient();
        // Runs for every user, logged in or not, and the lookup itself fires 500 ms later from the
        // handler.
        loadAreaByCity(getString(R.string.main_city));
        // Only an existing logged-in user gets the data sync, the push setup, the complete
        // listener and the location permission request.
        if (hasLoggedInUser()) {
            initDataManager();
            loadDepartmentsIfNeeded();
            loadUserInfo();
            loadBloodTypes();
            registerCompleteListener();
            PushHelper.enableDebug(this, true);
            registerPush();
            startPushService(getApplicationContext());
            requestPermissionIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // These two listeners are registered for every user, while the complete listener is added
        // only when logged in; onDestroy removes all three either way.
        registerItemCheckedListener();
        registerConfirmListener();
    }

    private void registerItemCheckedListener() {
        CallbackDispatcher.getInstance().addItemCheckedListener(this);
    }

    /**
     * Ignores null or empty text, so a fix that has no city keeps whatever the label showed
     * before.
     */
    public void setLocationText(String locationStr) {
        if (!TextUtils.isEmpty(locationStr))
            locationText.setText(locationStr);
    }

    /**
     * The offscreen limit of 4 keeps all five pages alive at once (the current page plus four).
     * Swiping is disabled, so pages change only through the tab clicks and onNewIntent.
     * bottomLayout must be assigned before selectBottomTab(0) runs, because that call reads its
     * children.
     */
    private void initViews() {
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (NoScrollViewPager) findViewById(R.id.pager);
        viewPager.setNoScroll(true);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);
        selectBottomTab(0);
        titleText = (TextView) findViewById(R.id.title);
        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_bell).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        locationText = (TextView) findViewById(R.id.main_location);
        findViewById(R.id.tab_obtain).setOnClickListener(this);
        findViewById(R.id.tab_family).setOnClickListener(this);
        findViewById(R.id.tab_message).setOnClickListener(this);
        findViewById(R.id.tab_person).setOnClickListener(this);
        findViewById(R.id.tab_discover).setOnClickListener(this);
        findViewById(R.id.switch_hospital).setOnClickListener(this);
        warnIcon = (ImageView) findViewById(R.id.iv_ic_warn);
        bottomWarnIcon = (ImageView) findViewById(R.id.iv_ic_warn_bottom);
        myWarnIcon = (ImageView) findViewById(R.id.my_ic_warn_bottom);
        myWarnIcon.setOnClickListener(this);
        locationText.setOnClickListener(this);
    }

    /**
     * Only creates the client and attaches the listener; configuring and starting it happen in
     * retryLocation.
     */
    private void initLocationClient() {
        locationClient = new LocationClient(getApplicationContext());
        locationListener = new LocationReceiver();
        locationClient.registerLocationListener(locationListener); // 注册监听函数
    }

    /**
     * A scan span of 0 asks for a single fix, so the client stops after each result and must be
     * reconfigured and restarted for another one, which is what retryLocation does. The coordinate
     * type string is handed to the client unchanged.
     */
    private void configureLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(locationMode); // 设置定位模式
        option.setCoorType("gcj02");
        // 只定位一次
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true); // 打开gps
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(true); // 在stop的时候不杀死进程
        option.setEnableSimulateGps(false); // 是否允许模拟gps
        option.setIsNeedLocationDescribe(true); // 是否需要位置描述信息
        option.setIsNeedLocationPoiList(true); // 是否需要周边POI列表
        locationClient.setLocOption(option);
    }

    /**
     * Serves both for the first start (after the permission grant) and for restarts after a failed
     * fix, and the first start counts too. For example: grant makes the count 1, three error
     * results make it 4, one more makes it 5, and after that no further start happens.
     */
    private void retryLocation() {
        if (locationRetryCount < maxRetryCount) {
            locationRetryCount++;
            configureLocation();
            locationClient.start();
        }
    }

    /**
     * Called from onStop and after every received fix, which keeps the single-shot client idle
     * between requests.
     */
    private void stopLocation() {
        locationClient.stop();
    }

    /**
     * The lookup runs 500 ms later on the handler. An earlier lookup still in flight is cancelled
     * at that point, so rapid calls (from onCreate and then a location fix) leave only the newest
     * lookup pending. An empty city does nothing, and the reply is handled in the
     * getAreasByNameUrl branch of onResponse.
     */
    private void loadAreaByCity(final String city) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(city)) {
                    cancelRequest(ApiUrls.getAreasByNameUrl);
                    AreaApi api = new BaseApi<AreaApi>().resolveApi(ApiType.AREA);
                    Call call = api.queryAreaByName(MainActivity.this, city, MainActivity.this);
                    pendingRequests.put(ApiUrls.getAreasByNameUrl, call);
                }
            }
        }, 500);
    }

    /**
     * Always retries with the configured city string, not the city from the last fix, and stops
     * after five attempts.
     */
    private void retryCityLookup() {
        if (cityRetryCount < maxRetryCount) {
            cityRetryCount++;
            loadAreaByCity(getString(R.string.main_city));
        }
    }

    /**
     * Requests departments only when the local table is null or empty; the getAllDepartmentUrl
     * branch of onResponse stores them, so later launches skip the request.
     */
    private void loadDepartmentsIfNeeded() {
        List<Department> departments = DepartmentDao.findAllDepartments(this);
        if (departments == null || departments.isEmpty()) {
            cancelRequest(ApiUrls.getAllDepartmentUrl);
            HospitalApi api = new BaseApi<HospitalApi>().resolveApi(ApiType.NONE);
            Call call = api.postRequest(this, ApiUrls.getAllDepartmentUrl, this);
            pendingRequests.put(ApiUrls.getAllDepartmentUrl, call);
        }
    }

    /**
     * Restores upload work saved earlier; onDestroy calls cancelAll on the same helper.
     */
    private void initDataManager() {
        UploaderHelper.getInstance().restoreUploadQueue();
    }

    private void cancelUpdateDownload() {
        AppUpdater.getInstance().checkForUpdate();
    }

    /**
     * Sends the installed version name to the version check with this activity as callback, so the
     * reply goes through the URL dispatch in onResponse and onFailure.
     */
    private void loadUserInfo() {
        String versionName = CommonUtils.getVersionName(this);
        UserApi userApi = new BaseApi<UserApi>().resolveApi(ApiType.USER);
        userApi.checkAppVersion(versionName, this);
    }

    /**
     * Returns the version code the updater has saved; showUpdateDialog compares it with the
     * release version to decide between installing the stored file and downloading a new one.
     */
    private String getVersionName(Context context) {
        AppUpdater updater = AppUpdater.getInstance();
        return updater.getSavedVersionCode(context);
    }

    /**
     * Posts the status change 800 ms later on the handler. In onActivityResult it follows
     * startActivityWithExtras, so the event is sent after that activity has been launched rather
     * than at the same moment.
     */
    protected void dispatchDelayedEvent(final int eventType, final String data) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchStatusChanged(eventType, data);
            }
        }, 800);
    }

    /**
     * Uses its own callback instead of the shared URL dispatch. Only the children of the first
     * element of data become categories. For example, data = [{children: [a, b]}] stores two
     * ZiXunType rows and then asks the views to refresh.
     */
    public void loadHealthCategories() {
        healthInfoApi.getCommonDict(MainActivity.this, new HttpCallback() {

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // The body is read into a string once and reused afterwards, because an OkHttp
                // response body can be consumed only one time.
                String json = response.body().string();
                LogManager.logVerbose(logTag, "所有热门资讯的分类返回=" + json);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    List<ZiXunType> typeList = ZiXunTypeDao.findAll(MainActivity.this);
                    // The stored categories are removed before the new list is parsed, so a
                    // successful reply whose first element is missing or empty leaves the table
                    // empty.
                    ZiXunTypeDao.deleteAll(MainActivity.this, typeList);
                    JSONArray jsonArray = JsonParseUtil.parseJsonObject(json).optJSONArray("data");
                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                    // Only a present, non-empty first element leads to the insert and the refresh;
                    // otherwise the method ends with the old rows already deleted.
                    if (jsonObject != null && jsonObject.length() > 0) {
                        JSONArray childArray = jsonObject.optJSONArray("children");
                        ArrayList<ZiXunType> datas = new ArrayList<ZiXunType>();
                        for (int j = 0; j < childArray.length(); j++) {
                            JSONObject jObject = childArray.optJSONObject(j);
                            String id = jObject.optString("id");
                            String bsCode = jObject.optString("bsCode");
                            String bsName = jObject.optString("bsName");
                            String parentId = jObject.optString("parentId");
                            String bsLevel = jObject.optString("bsLevel");
                            int bsNumber = jObject.optInt("bsNumber");
                            ZiXunType type = new ZiXunType(id, bsCode, bsName, parentId, bsLevel, bsNumber);
                            datas.add(type);
                        }
                        ZiXunTypeDao.insertAll(MainActivity.this, datas);
                        refreshHomeData();
                    }
                }
            }

            // A failed request leaves the stored categories as they are and shows nothing to the
            // user.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }

    /**
     * Posts to the handler so the create-view event is dispatched from the handler's thread rather
     * than from the network callback.
     */
    private void refreshHomeData() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchCreateView();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.a(this);
    }

    /**
     * Stops the location client before the activity leaves the screen, so no single-shot fix is
     * delivered while it is hidden.
     */
    @Override
    protected void onStop() {
        stopLocation();
        super.onStop();
    }

    /**
     * An index at or past the child count changes nothing; otherwise exactly one tab ends up
     * selected and all the others are cleared.
     */
    private void selectBottomTab(int index) {
        int tabCount = bottomLayout.getChildCount();
        if (index < tabCount) {
            for (int i = 0; i < tabCount; i++) {
                View child = bottomLayout.getChildAt(i);
                if (i == index) {
                    child.setSelected(true);
                } else {
                    child.setSelected(false);
                }
            }
        }
    }

    private void setTitleRes(int titleResId) {
        titleText.setText(titleResId);
    }

    /**
     * Only page 0 shows the switch-hospital button. On page 0 the location label is INVISIBLE, so
     * it still takes up space in the layout, while every other page uses GONE. Indices outside 0
     * to 4 leave the header untouched.
     */
    private void updateHeaderVisibility(int index) {
        if (index == 0) {
            // 首页
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.INVISIBLE);
            findViewById(R.id.switch_hospital).setVisibility(View.VISIBLE);
        } else if (index == 1) {
            // 消息
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.switch_hospital).setVisibility(View.GONE);
        } else if (index == 2) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.switch_hospital).setVisibility(View.GONE);
        } else if (index == 3) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.switch_hospital).setVisibility(View.GONE);
        } else if (index == 4) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.switch_hospital).setVisibility(View.GONE);
        }
    }

    private void updateTipVisibility(int index) {
        if (index == 0) {
            // The "tips" preference is false until the first visit to page 0, so the tip overlay
            // and the welcome screen appear only once; the flag is saved before WelcomeActivity
            // starts, so a second visit never repeats them.
            if (!isTipsShown()) {
                findViewById(R.id.layout_tip_main).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_tip_main).setOnClickListener(this);
                saveTipsShown();
                startActivity(new Intent(this, WelcomeActivity.class).putExtra("isFirstStart", true));
            }
        } else {
            findViewById(R.id.layout_tip_main).setVisibility(View.GONE);
        }
    }

    /**
     * SINGLE_TOP reuses the target activity if it is already at the top of the stack. The extras
     * go under the keys "label" and "extra".
     */
    protected void startActivityWithExtras(Class<?> cls, String label, String extra) {
        Intent intent = new Intent(MainActivity.this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    /**
     * Hands the image paths to the upload screen under the key "data".
     */
    private void startUploadRecordActivity(ArrayList<String> imageUrls) {
        Intent intent = new Intent(MainActivity.this, UpLoadMedicaRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("data", imageUrls);
        startActivity(intent);
    }

    /**
     * Starts the target for a result; the reply returns to onActivityResult under the given
     * request code.
     */
    protected void startActivityWithRequest(Class<?> cls, int requestCode) {
        Intent intent = new Intent(MainActivity.this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the scan code type and the caller name "MainActivity" to the usual label and extra, and
     * waits for a result under the given request code.
     */
    protected void startScanResultActivity(Class<?> cls, int requestCode, String label, String url, String codeType) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", url);
        intent.putExtra("code_type", codeType);
        intent.putExtra("from", "MainActivity");
        startActivityForResult(intent, requestCode);
    }

    /**
     * commit writes synchronously, so the flag is already stored before WelcomeActivity is
     * launched.
     */
    private void saveTipsShown() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean("tips", true).commit();
    }

    private boolean isTipsShown() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("tips", false);
    }

    /**
     * Registers using the active account's device number. Each failure, while fewer than five
     * retries have been made, unregisters and then registers again with the same token; success
     * only logs.
     */
    public void registerPush() {
        PushHelper.registerPushWithAccount(this, getPushToken(), new XGIOperateCallback() {

            @Override
            public void onSuccess(Object data, int flag) {
                LogManager.logDebug(logTag, "+++ register push sucess. token:" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                LogManager.logDebug(logTag, "+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:"
                        + msg);
                if (pushRetryCount < maxRetryCount) {
                    PushHelper.unregisterPush(MainActivity.this);
                    registerPush();
                    pushRetryCount++;
                }
            }
        });
    }

    /**
     * Used by the forced-offline handler in onComplete before the user is sent back to login.
     */
    public void unregisterPush() {
        PushHelper.unregisterPush(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Pending calls are cancelled first, so replies are not handled after teardown. The area in
     * the holder is cleared, so the next instance starts without a stale area. Every dispatcher
     * listener added in onCreate is removed, so the dispatcher keeps no reference to this
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LogManager.logDebug(logTag, "onDestroy");
        cancelPendingRequests();
        locationClient.unRegisterLocationListener(locationListener);
        viewPager.removeOnPageChangeListener(this);
        ImageLoader.stop();
        ImageLoader.clearMemoryCache();
        UploaderHelper.getInstance().cancelAll();
        LocationHolder.getInstance().area = null;
        // Defaults to true, so every activity in the stack is finished unless the intent that
        // created this activity passed isDestroy=false. onNewIntent never calls setIntent, so this
        // still reads the original intent.
        if (getIntent().getBooleanExtra("isDestroy", true)) {
            ActivityStack.finishAll(this);
        }
        unregisterCompleteListener();
        unregisterConfirmListener();
        unregisterItemCheckedListener();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == scanRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("result");
                String codeType = data.getStringExtra("CODE_TYPE");
                int type = 0;
                // Scan codes map to types as follows: CODE_TYPE "1" becomes type 1 and opens
                // ObtainRecordActivity with the scanned text; "2" becomes type 0, which opens the
                // result screen and sends event 5 with the text 800 ms later; any other value
                // becomes -1 and is ignored.
                switch (codeType) {
                    case "1":
                        type = 1;
                        break;
                    case "2":
                        type = 0;
                        break;
                    default:
                        type = -1;
                        break;
                }
                switch (type) {
                    case 0:
                        startActivityWithExtras(ObtainRecordResultActivity.class, "", "");
                        dispatchDelayedEvent(5, result);
                        break;
                    case 1:
                        startScanResultActivity(ObtainRecordActivity.class, obtainRecordRequestCode,
                                getString(R.string.report_scan), result, codeType);
                        break;
                    default:
                        break;
                }
            }
        } else if (requestCode == chooseCityRequestCode && resultCode == Activity.RESULT_OK) {
            // A missing areaid gives -1. An Area is created in the holder if none exists yet, so
            // that later readers of the holder see the chosen uid; the id is also broadcast as a
            // string.
            int cityId = data.getIntExtra("areaid", -1);
            String choosecityStr = data.getStringExtra("choosecity");
            LogManager.logVerbose(logTag, "******主界面手动选择城市后返回的城市id****" + cityId);
            areaId = cityId;
            if (LocationHolder.getInstance().area == null) {
                LocationHolder.getInstance().area = new Area();
            }
            LocationHolder.getInstance().area.uid = areaId;
            locationText.setText(choosecityStr);
            CallbackDispatcher.getInstance().dispatchResult(areaId + "");
        } else if (requestCode == switchHospitalRequestCode && resultCode == Activity.RESULT_OK) {
            hospitalName = data.getStringExtra("hospitalname");
            // A missing hospitalid falls back to 1111. The holder receives the lookup result even
            // when it is null, but hospitalCode changes only when a stored hospital with that hid
            // and status '1' is found.
            hospitalId = data.getIntExtra("hospitalid", 1111);
            Hospital hospital = HospitalDao.findHospital(this, "hid='" + hospitalId + "' AND status='1'", null, false);
            HospitalHolder.getInstance().hospital = hospital;
            if (hospital != null) {
                hospitalCode = hospital.code;
            }
            titleText.setText(hospitalName);
            CallbackDispatcher.getInstance().dispatchSelectItem(hospitalName, hospitalId, true);
            LogManager.logDebug(logTag, "===mHospitalName的值：==" + hospitalName + "----mHospitalCode:--" + hospitalCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only current_item values 0 and 1 switch the page; any other value, including the default -1,
     * leaves the current page. A non-empty "data" extra is dispatched as a search, whatever page
     * is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogManager.logDebug(logTag, " on New Intent ");
        int currentItem = intent.getIntExtra("current_item", -1);
        String search = intent.getStringExtra("data");
        if (currentItem == 0) {
            viewPager.setCurrentItem(0, false);
        } else if (currentItem == 1) {
            viewPager.setCurrentItem(1, false);
        }
        if (!TextUtils.isEmpty(search))
            CallbackDispatcher.getInstance().dispatchSelect(search);
        super.onNewIntent(intent);
    }

    @Override
    public void onPageScrolled(int arg1, float arg2, int arg0) {

    }

    /**
     * The tab highlight and the header update at once, but the title is posted to the handler.
     * Page 0 shows the chosen hospital name when one is known, otherwise the page's title from
     * titleResIds; for example, position 3 shows title_discover_record.
     */
    @Override
    public void onPageSelected(final int position) {
        selectBottomTab(position);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (position == 0 && !TextUtils.isEmpty(hospitalName)) {
                    titleText.setText(hospitalName);
                } else {
                    setTitleRes(titleResIds[position]);
                }
            }
        });
        updateHeaderVisibility(position);
        updateTipVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
                CallbackDispatcher.getInstance().dispatchClose();
                break;
            case R.id.switch_hospital:
                // Choosing a hospital requires a logged-in user; the current areaId goes along as
                // a string so the list can be filtered, and the choice comes back under
                // switchHospitalRequestCode.
                if (hasLoggedInUser()) {
                    Intent intent = new Intent(this, ChooseHospitalActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("label", getString(R.string.switch_hospital));
                    intent.putExtra("extra", String.valueOf(areaId));
                    startActivityForResult(intent, switchHospitalRequestCode);
                } else {
                    openLogin();
                }
                break;
            case R.id.btn_scan:
                // Only asks for the camera permission; the capture screen is opened from
                // onPermissionGranted once it is granted.
                requestPermissionIfNeeded(Manifest.permission.CAMERA);
                break;
            case R.id.main_location:
                openChooseArea();
                break;
            case R.id.btn_bell:
                // 消息
                warnIcon.setVisibility(View.GONE);
                // Both message badges are hidden and the stored warn state for the current user is
                // set to 0 before the message centre opens.
                bottomWarnIcon.setVisibility(View.GONE);
                saveWarnState(0);
                Intent intent = new Intent(MainActivity.this, MessageCentreActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.tab_obtain:
                // 首页
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.tab_message:
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.tab_family:
                // 家庭健康档案
                viewPager.setCurrentItem(2, false);
                break;
            case R.id.tab_discover:
                viewPager.setCurrentItem(3, false);
                break;
            case R.id.tab_person:
                // 个人中心
                myWarnIcon.setVisibility(View.GONE);
                // The personal page's badge is shown when a new version exists; opening that tab
                // hides it.
                viewPager.setCurrentItem(4, false);
                break;
            case R.id.layout_tip_main:
                v.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The selected city comes back to onActivityResult under chooseCityRequestCode with the extras
     * areaid and choosecity.
     */
    public void openChooseArea() {
        Intent intent = new Intent(MainActivity.this, ChooseArea.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, chooseCityRequestCode);
    }

    /**
     * Insert-or-update of the MsgRemind row for the active account's uid; with no active account
     * the uid is an empty string, and the same empty uid is used to look up and save.
     */
    private void saveWarnState(int isWarn) {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        String uid = "";
        if (account != null) {
            uid = account.uid;
        }
        MsgRemind msgRemind = MsgRemindDbHelper.find(this, "uid=" + uid, null, false);
        if (msgRemind == null) {
            MsgRemindDbHelper.save(this, new MsgRemind(uid, isWarn));
        } else {
            msgRemind.isWarn = isWarn;
            MsgRemindDbHelper.update(this, msgRemind);
        }
    }

    /**
     * Returns the stored flag for the active account, or 0 when no row exists for that uid.
     */
    private int getWarnState() {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        String uid = "";
        if (account != null) {
            uid = account.uid;
        }
        MsgRemind msgRemind = MsgRemindDbHelper.find(this, "uid=" + uid, null, false);
        if (msgRemind != null) {
            return msgRemind.isWarn;
        }
        return 0;
    }

    /**
     * Back is always consumed here; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 2秒内再次按返回键退出
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                // First press, or a press more than 2000 ms after the last one: records the time
                // and shows the exit hint. For example, last=0 and now=10000 gives a gap of 10000,
                // so only the hint appears.
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.again_user_out, Toast.LENGTH_LONG).show();
            } else if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
                // A second press within 2000 ms (for example at 11500 after 10000, a gap of 1500)
                // clears the image memory cache, sets the analytics flag, cancels any update
                // download and finishes. A gap of exactly 2000 ms matches neither branch, so that
                // press is consumed with no effect.
                lastBackPressTime = System.currentTimeMillis();
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
                FeatureFlags.enableAnalytics = true;
                AppUpdater.getInstance().cancelDownload();
                finish();
            }
            isHandle = true;
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    /**
     * Receives the single-shot location result. The holder fields are filled for every result
     * type, even a failed one, before the type decides what happens next.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            LocationHolder hodler = LocationHolder.getInstance();
            hodler.addressStr = location.getAddrStr();
            hodler.province = location.getProvince();
            hodler.city = location.getCity();
            hodler.street = location.getStreet();
            hodler.district = location.getDistrict();
            hodler.latitude = location.getLatitude();
            hodler.longitude = location.getLongitude();
            LogManager.logDebug(logTag, hodler.toString());
            // The client is stopped after every result, so a further fix happens only through
            // retryLocation.
            stopLocation();

            // GPS and network fixes are handled the same way: look up the area of the configured
            // city, show the located city name, and, for a logged-in user, fetch the nearest
            // hospital from the located coordinates.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                // 当前为GPS定位结果
                loadAreaByCity(getString(R.string.main_city));
                setLocationText(hodler.city);
                LogManager.logDebug(logTag, "gps定位成功");
                LocationHolder holder = LocationHolder.getInstance();
                if (hasLoggedInUser()) {
                    loadNearestHospital(getString(R.string.main_city), holder.longitude, holder.latitude);
                }
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                // 当前为网络定位结果
                loadAreaByCity(getString(R.string.main_city));
                setLocationText(hodler.city);
                LogManager.logDebug(logTag, "网络定位成功");
                LocationHolder holder = LocationHolder.getInstance();

                if (hasLoggedInUser()) {
                    loadNearestHospital(getString(R.string.main_city), holder.longitude, holder.latitude);
                }
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                // 当前为离线定位结果
                LogManager.logDebug(logTag, "离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                // Each of the three error types restarts the fix (within the retry cap), clears
                // the held area, and broadcasts an empty result and an empty unselected hospital
                // so that listeners reset. Offline results and types not listed here only update
                // the holder.
                retryLocation();
                hodler.area = null;
                LogManager.logDebug(logTag, "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                CallbackDispatcher.getInstance().dispatchResult("");
                CallbackDispatcher.getInstance().dispatchSelectItem("", 0, false);
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                retryLocation();
                hodler.area = null;
                showToastRes(MainActivity.this, R.string.toast_location_networkexception, false);
                CallbackDispatcher.getInstance().dispatchResult("");
                CallbackDispatcher.getInstance().dispatchSelectItem("", 0, false);
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                retryLocation();
                hodler.area = null;
                showToastRes(MainActivity.this, R.string.toast_location_criteriaexception, false);
                CallbackDispatcher.getInstance().dispatchResult("");
                CallbackDispatcher.getInstance().dispatchSelectItem("", 0, false);
            }
        }
    }

    /**
     * Failures are told apart by comparing the full request URL with ApiUrls constants. Only the
     * area lookup is retried; a version-check failure also clears the downloading flag, and the
     * other URLs are only logged.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        // A URL that matches none of these branches is ignored after the loading dialog is
        // dismissed.
        if (call.request().url().toString().equals(ApiUrls.getAreasByNameUrl)) {
            retryCityLookup();
        } else if (call.request().url().toString().equals(ApiUrls.getNewMessageUrl)) {
            LogManager.logDebug(logTag, "消息列表请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getAllDepartmentUrl)) {
            LogManager.logDebug(logTag, "get departments failure  request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getBloodTypeUrl)) {
            LogManager.logDebug(logTag, "获取血型请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getRelationshipUrl)) {
            LogManager.logDebug(logTag, "获取亲友关系请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getVersionInfoUrl)) {
            LogManager.logDebug(logTag, "请求更新失败 ＝ request : " + call.toString());
            setDownloadFlag(false);
        }
    }

    /**
     * Shared reply handler for requests that pass this activity as callback. A reply counts as
     * success only when the HTTP status is successful and the JSON status check passes; successful
     * replies are routed by the full request URL.
     */
    @Override
    public void onResponse(Call call, Response response)
            throws IOException {
        LogManager.logDebug(logTag, " onResponse : " + response.toString());
        dismissLoadingDialog();
        String json = response.body().string();
        LogManager.logDebug(logTag, " onResponse : " + json);
        String path = response.request().url().toString();
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
            if (path.equals(ApiUrls.getAreasByNameUrl)) {
                JSONObject object = JsonParseUtil.parseJsonObject(json);
                // The parsed area replaces the holder's area, and its uid becomes areaId and is
                // broadcast as a string to the listeners.
                final Area area = JsonParseUtil.parseArea(object.optJSONObject("data"));
                LocationHolder.getInstance().area = area;
                areaId = LocationHolder.getInstance().area.uid;
                CallbackDispatcher.getInstance().dispatchResult(areaId + "");
            } else if (path.equals(ApiUrls.getNewMessageUrl)) {
                LogManager.logDebug(logTag, "消息列表返回实体为＝" + json);
                List<Message> msgList = new ArrayList<Message>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.getString("status");
                    // The status is checked again here; only "0" replaces the stored messages.
                    if (status.equals("0")) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        // A missing data array counts as zero messages, so the stored messages are
                        // deleted and nothing is saved in their place.
                        for (int i = 0, count = array == null ? 0 : array.length(); i < count; i++) {
                            JSONObject object = array.optJSONObject(i);
                            Message message = JsonParseUtil.parseMessage(object);
                            msgList.add(message);
                        }
                        MessageDbHelper.deleteAll(this);
                        MessageDbHelper.saveList(this, msgList);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even after a JSON error, so the unread flag is still
                    // recomputed from whatever messages are stored.
                    dismissLoadingDialog();
                    updateMessageWarn();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            } else if (path.equals(ApiUrls.getAllDepartmentUrl)) {

                List<Department> departments = new ArrayList<Department>();
                try {
                    JSONObject object = new JSONObject(json);
                    JSONArray array = object.optJSONArray("data");
                    // All stored departments are replaced. Unlike the other list branches, this
                    // one does not check status "0" again.
                    for (int i = 0, count = array.length(); i < count; i++) {
                        JSONObject department = array.optJSONObject(i);
                        Department departm = JsonParseUtil.parseDepartment(department);
                        departments.add(departm);
                    }
                    DepartmentDao.deleteAllDepartments(this);
                    DepartmentDao.saveDepartmentList(this, departments);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (path.equals(ApiUrls.getBloodTypeUrl)) {
                LogManager.logDebug(logTag, "获取血型返回实体为＝" + json);
                List<BloodType> bloodTypes = new ArrayList<BloodType>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.getString("status");

                    // Each item contributes only its "name" field; the stored blood types are
                    // replaced only when status is "0".
                    if (status.equals("0")) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        for (int i = 0, count = array.length(); i < count; i++) {
                            JSONObject object = array.optJSONObject(i);
                            String bloodtype = object.optString("name");
                            bloodTypes.add(new BloodType(bloodtype));
                        }

                        BloodTypeDao.deleteAllBloodTypes(this);
                        BloodTypeDao.saveBloodTypeList(this, bloodTypes);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (path.equals(ApiUrls.getRelationshipUrl)) {
                LogManager.logDebug(logTag, "获取亲友关系返回实体为＝" + json);
                List<RelationShip> relationships = new ArrayList<RelationShip>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.getString("status");

                    // Same pattern as blood types: the stored relationships are cleared and
                    // refilled only when status is "0".
                    if (status.equals("0")) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        for (int i = 0, count = array.length(); i < count; i++) {
                            JSONObject object = array.optJSONObject(i);
                            String relationship = object.optString("name");
                            relationships.add(new RelationShip(relationship));
                        }
                        RelationShipDao.clear(this);
                        RelationShipDao.insertAll(this, relationships);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (path.equals(ApiUrls.getVersionInfoUrl)) {
                JSONObject object = JsonParseUtil.parseJsonObject(json);
                // The data field is read as a string and then parsed as JSON a second time.
                final JSONObject updateInfo = JsonParseUtil.parseJsonObject(object.optString("data"));
                newVersionFlag = updateInfo.optInt("isnewversion");
                forceUpdateFlag = updateInfo.optInt("isforced");
                // Acts 1000 ms later: isnewversion 1 shows the personal badge, tells listeners
                // through a confirm event of type 1 and opens the update dialog; 0 hides the badge
                // and sends the opposite confirm; any other value does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (newVersionFlag == 1) {
                            myWarnIcon.setVisibility(View.VISIBLE);
                            CallbackDispatcher.getInstance().dispatchConfirm(false, 1, null);
                            showUpdateDialog(updateInfo);
                        } else if (newVersionFlag == 0) {
                            myWarnIcon.setVisibility(View.GONE);
                            CallbackDispatcher.getInstance().dispatchConfirm(true, 1, null);
                        }
                    }
                }, 1000);
            }
        } else {
            // A failed reply is first offered to the inherited offline check; only when that check
            // does not handle it is an area lookup retried. Other URLs are dropped.
            if (!showOfflineDialogIfNeeded(json)) {
                if (path.equals(ApiUrls.getAreasByNameUrl)) {
                    LogManager.logDebug(logTag, "获取定位城市ID失败");
                    retryCityLookup();
                }
            }
        }
    }

    /**
     * Sets the warn flag to 1 on the first message with state 0 and stops there. It never clears
     * the flag, so when no message has state 0 the stored value stays as it was.
     */
    private void updateMessageWarn() {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        String uid = "";
        if (account != null) {
            uid = account.uid;
        }
        List<Message> messages = MessageDbHelper.findList(this, "uid=" + uid, null, false);
        MsgRemind msgRemind = MsgRemindDbHelper.find(this, "uid=" + uid, null, false);
        for (Message message : messages) {
            if (message.state == 0) {
                if (msgRemind == null) {
                    MsgRemindDbHelper.save(this, new MsgRemind(uid, 1));
                } else {
                    msgRemind.isWarn = 1;
                    MsgRemindDbHelper.update(this, msgRemind);
                }
                return;
            }
        }
    }

    private void loadMessages() {
        // Without a network connection a toast is shown and no request is sent; otherwise the
        // reply goes to the getNewMessageUrl branch of onResponse.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(this, R.string.check_net, Toast.LENGTH_SHORT);
            return;
        }
        cancelRequest(ApiUrls.getNewMessageUrl);
        UserApi api = new BaseApi<UserApi>().resolveApi(ApiType.USER);
        Call call = api.postRequest(this, ApiUrls.getNewMessageUrl, this);
        pendingRequests.put(ApiUrls.getNewMessageUrl, call);
        LogManager.logDebug(logTag, "进来了1");

    }

    /**
     * Cancels every tracked call that is not already cancelled; the map keeps its entries, because
     * the activity is being destroyed anyway.
     */
    private void cancelPendingRequests() {
        for (Call call : pendingRequests.values()) {
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    private void cancelRequest(String requestUrl) {
        if (pendingRequests.containsKey(requestUrl)) {
            // The entry is removed whether or not it was still running, so the map holds only the
            // calls stored after this point.
            Call call = pendingRequests.remove(requestUrl);
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * The active account's device number is the push account; with no active account the literal
     * "*" is used instead.
     */
    private String getPushToken() {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        if (account != null) {
            return account.deviceNum;
        }
        return "*";
    }

    /**
     * Installs the file at the fixed APK path; showUpdateDialog calls this only when the saved
     * version equals the release version.
     */
    private void installDownloadedApk() {
        AppUpdater.getInstance().installApk(StorageConstants.apkFilePath);
    }

    /**
     * The UI is built on a handler post, so it runs on the handler's thread whatever thread
     * delivered the version reply.
     */
    private void showUpdateDialog(@NonNull final JSONObject updateInfo) {
        final String updateExplain = updateInfo.optString("updateexplain");
        // An earlier update dialog still on screen is dismissed before the new one is built.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDialog = CommonUtils.showDialog(MainActivity.this, true, updateExplain, "接受", "拒绝",
                        R.layout.custom_dialog_update, new PromptDialog.DialogClickListener() {

                            @Override
                            public void onButtonClick(View view) {
                                updateDialog.dismiss();
                                // Declining a normal update only clears the downloading flag;
                                // declining a forced update (isforced 1) also finishes this
                                // activity.
                                if (view.getId() == R.id.cancelBtn) {
                                    if (forceUpdateFlag == 0) {
                                        setDownloadFlag(false);
                                    } else if (forceUpdateFlag == 1) {
                                        // 强制更新时拒绝即退出
                                        setDownloadFlag(false);
                                        finish();
                                    }
                                } else {
                                    String releaseVersion = updateInfo.optString("releaseversion");
                                    String savedVersion = getVersionName(MainActivity.this);
                                    // If the version the updater saved equals releaseversion, the
                                    // stored APK is installed directly. Otherwise the old file is
                                    // deleted, the downloading flag is set, the download URL is
                                    // stored, and the download itself waits for the storage
                                    // permission grant in onPermissionGranted.
                                    if (savedVersion != null && savedVersion.equals(releaseVersion)) {
                                        // 已下载该版本，直接安装
                                        installDownloadedApk();
                                    } else {
                                        File file = new File(StorageConstants.apkFilePath);
                                        if (file.exists()) {
                                            LogManager.logDebug(logTag, " the old apk has delete : " + file.delete());
                                        }
                                        String downloadUrl = updateInfo.optString("download");
                                        LogManager.logDebug(logTag, "新版本APK的 download url : " + downloadUrl);
                                        setDownloadFlag(true);
                                        AppUpdater.apkUrl = downloadUrl;
                                        requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                }
                            }
                        }, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                // A forced update dialog cannot be dismissed by back or an outside tap, so the
                // user must accept or decline.
                if (forceUpdateFlag == 1) {
                    updateDialog.setCancelable(false);
                }
            }
        });
    }

    /**
     * The flag lives in the global FeatureFlags rather than in this activity, so other code can
     * read it.
     */
    private void setDownloadFlag(boolean downloading) {
        FeatureFlags.isDownloading = downloading;
    }

    /**
     * The complete listener is added only for a logged-in user (from onCreate), and onComplete
     * then handles the forced-offline case.
     */
    private void registerCompleteListener() {
        final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        dispatcher.addCompleteListener(this);
    }

    private void registerConfirmListener() {
        final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        dispatcher.addConfirmListener(this);
    }

    private void unregisterConfirmListener() {
        final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        dispatcher.removeConfirmListener(this);
    }

    private void unregisterCompleteListener() {
        final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
        dispatcher.removeCompleteListener(this);
    }

    private void unregisterItemCheckedListener() {
        CallbackDispatcher.getInstance().removeItemCheckedListener(this);
    }

    /**
     * Shows the offline dialog on the activity currently at the top of the stack, which may be
     * another screen. Confirming it marks the user state as 1, unregisters push, cancels
     * notifications, clears the saved preferences and restarts at the login screen.
     */
    @Override
    public void onComplete() {
        Activity activity = ActivityStack.getTopActivity();
        if (activity != null) {
            showCrowdedOfflineDialog(activity, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    setUserState(1);
                    unregisterPush();
                    MyApplication.cancelAllNotifications();
                    PrefsHelper.clearAll(MainActivity.this);
                    restartToLogin();
                }
            });
        }
    }

    /**
     * Plain GET with no parameters through HttpHelper; the reply comes back to the shared
     * onResponse under getBloodTypeUrl.
     */
    private void loadBloodTypes() {
        cancelRequest(ApiUrls.getBloodTypeUrl);
        Call call = HttpHelper.getAsync(ApiUrls.getBloodTypeUrl, null, null, this);
        pendingRequests.put(ApiUrls.getBloodTypeUrl, call);
    }

    /**
     * Same pattern as the blood types, routed to the getRelationshipUrl branch.
     */
    private void loadRelationships() {
        cancelRequest(ApiUrls.getRelationshipUrl);
        Call call = HttpHelper.getAsync(ApiUrls.getRelationshipUrl, null, null, this);
        pendingRequests.put(ApiUrls.getRelationshipUrl, call);
    }

    /**
     * The progress dialog used for forced updates. It cannot be cancelled, and its key listener
     * returns true for every key, so even back is swallowed until the download ends. The width is
     * 75 percent of the screen: a 1080-pixel-wide screen gives 810.
     */
    private void showDownloadDialog() {
        downloadDialog = new Dialog(this, R.style.upload_dialog);
        LogManager.logDebug(logTag, " 进入更新进度对话框中。。。。。。。");
        downloadDialog.setCancelable(false);
        downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                return true;
            }
        });
        downloadView = View.inflate(this, R.layout.download_notification_layout, null);
        int width = Math.round(getScreenWidth(this) * 0.75f);
        downloadLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleText = (TextView) downloadView.findViewById(R.id.name);
        titleText.setText("正在下载...");
        downloadProgressText = (TextView) downloadView.findViewById(R.id.tv_progress);
        downloadProgressBar = (ProgressBar) downloadView.findViewById(R.id.progressbar);
        downloadDialog.addContentView(downloadView, downloadLayoutParams);
        downloadDialog.show();
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Granting coarse location makes the first location start, which also uses up one of the
        // five retries.
        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LogManager.logDebug(logTag, "doSomethingIfPermissionGranted : ACCESS_COARSE_LOCATION");
            retryLocation();
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A normal update downloads without a dialog; a forced one shows the progress dialog
            // first, because onItemChecked reports progress into it.
            if (forceUpdateFlag == 0) {
                AppUpdater.getInstance().startDownload(forceUpdateFlag);
            } else if (forceUpdateFlag == 1) {
                showDownloadDialog();
                AppUpdater.getInstance().startDownload(forceUpdateFlag);
            }
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            // The capture screen opens only for a logged-in user; otherwise the login screen
            // opens.
            if (hasLoggedInUser()) {
                startActivityWithRequest(CaptureActivity.class, scanRequestCode);
            } else {
                openLogin();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 110:
                // Only grants for request code 110 are handled here, and only the first permission
                // and result are checked; any other code goes to the superclass.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onConfirm(boolean visible, int type, String value) {
        // Type 1 is ignored here. Type 2 drives the message badge: visible=true hides it as
        // INVISIBLE, and visible=false shows it.
        if (type == 1) {
        } else if (type == 2) {
            View image = findViewById(R.id.message_ic_warn_bottom);
            if (visible) {
                image.setVisibility(View.INVISIBLE);
            } else {
                image.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * position is used as a percentage from 0 to 100. A completed signal, or a progress of exactly
     * 100, dismisses the dialog; all UI work is posted to the handler.
     */
    @Override
    public void onItemChecked(final int position, final boolean completed) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (completed) {
                    downloadDialog.dismiss();
                } else {
                    downloadProgressText.setText(position + "%");
                    downloadProgressBar.setProgress(position);
                    if (position == 100) {
                        downloadDialog.dismiss();
                    }
                }
            }
        });
    }


    /**
     * Uses its own callback instead of the shared URL dispatch; the reply is checked for both JSON
     * status ok and status "0".
     */
    private void loadNearestHospital(String city, double longitude, double latitude) {
        medicalApi.getNearbyHospitals(this, longitude, latitude, new HttpCallback() {

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String json = response.body().string();
                LogManager.logVerbose(logTag, " 获取最近的医院成功 " + json);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    try {
                        JSONObject object = new JSONObject(json);
                        String status = object.getString("status").toString();
                        if (status.equals("0")) {
                            JSONArray array = object.optJSONArray("data");
                            // The full JSON is parsed into hospitals by the Gson helper. The
                            // stored hospitals with order value 0 are deleted and the parsed list
                            // is saved in their place.
                            ArrayList hospitals = GsonHelper.parseHospitals(json);
                            LogManager.logDebug(logTag, " hospitals size : " + hospitals.size());
                            HospitalDao.deleteHospitalWhereOrder(MainActivity.this, 0, null);
                            HospitalDao.saveHospitalList(MainActivity.this, hospitals);
                            JSONObject os = array.optJSONObject(0);
                            String hospitalName = os.optString("hospitalname");
                            String hospitalCode = os.optString("hospitalcode");
                            // A hospital code or name saved in preferences takes precedence over
                            // the first hospital in the reply. For example, with empty preferences
                            // and data[0].hospitalcode "A1", the lookup uses "A1".
                            String code = PrefsHelper.getHospitalCode(MainActivity.this);
                            String name = PrefsHelper.getHospitalName(MainActivity.this);
                            // 优先使用已保存的医院
                            if (TextUtils.isEmpty(code)) {
                                code = hospitalCode;
                            }
                            if (TextUtils.isEmpty(name)) {
                                name = hospitalName;
                            }
                            // The code is escaped and quoted for SQL. Only a stored hospital with
                            // status '1' is accepted, and the holder receives the result even when
                            // it is null.
                            Hospital hospital = HospitalDao.findHospital(MainActivity.this, "code=" + DatabaseUtils.sqlEscapeString(code) + " AND status='1'", null, false);
                            HospitalHolder.getInstance().hospital = hospital;
                            MainActivity.this.hospitalName = name;
                            // hospitalCode and hospitalId change only when a stored match exists;
                            // hospitalName is always set from the chosen name.
                            if (hospital != null) {
                                MainActivity.this.hospitalCode = hospital.code;
                                MainActivity.this.hospitalId = hospital.hid;
                            }
                            // The title and the selection broadcast are posted to the handler,
                            // using the values just stored on the activity.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    titleText.setText(MainActivity.this.hospitalName);
                                    CallbackDispatcher.getInstance().dispatchSelectItem(MainActivity.this.hospitalName, hospitalId, true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToastText(MainActivity.this, "获取最近的医院失败,请重新再试", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Runs every time the activity becomes visible, so the family data is refreshed on each return
     * for a logged-in user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (hasLoggedInUser() && medicalApi != null) {
            loadFamilyMembers();
        }
    }

    /**
     * Uses its own callback instead of the shared URL dispatch. A failure leaves the stored family
     * data unchanged.
     */
    private void loadFamilyMembers() {
        medicalApi.postRequest(this, ApiUrls.getAllRelativeInfoUrl, new HttpCallback() {

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (MainActivity.this == null) return;
                String json = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    List<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
                    JSONObject object = JsonParseUtil.parseJsonObject(json);
                    JSONArray array = object.optJSONArray("data");
                    // For each parsed member, the medical cards stored under that member's
                    // familyId are deleted and replaced with the cards from the reply; members
                    // that parse to null are skipped.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject familyOs = array.optJSONObject(i);
                        FamilyMember familyMember = JsonParseUtil.parseFamily(familyOs);
                        if (familyMember != null) {
                            familyMembers.add(familyMember);
                            String wheres1 = "subjection=" + familyMember.familyId;
                            List<MedicalCard> mcList = MedicalCardDbHelper.findList(MainActivity.this, wheres1, null, false);
                            MedicalCardDbHelper.deleteList(MainActivity.this, mcList);
                            List<MedicalCard> endMcList = JsonParseUtil.parseMedicalCardList(familyMember.medicalCardList, familyMember.familyId);
                            MedicalCardDbHelper.saveList(MainActivity.this, endMcList);
                        }
                    }
                    // The cached family list is replaced only when an account with state=0 exists,
                    // keyed by that account's uid.
                    UserAccount userAccount = StatefulEntityDao.findOne(MainActivity.this, "state=0", null, false);
                    if (userAccount != null) {
                        List<FamilyMember> cacheList = CacheEntityDao.findCacheEntityList(MainActivity.this, "userID=" + userAccount.getUid(), null, false);
                        CacheEntityDao.deleteCacheEntityList(MainActivity.this, cacheList);
                        CacheEntityDao.saveCacheEntityList(MainActivity.this, familyMembers);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }
}
