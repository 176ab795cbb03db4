/*
 * Builds the home screen: a banner carousel and a grid of function tiles, and sends each tile tap
 * to the matching screen for the hospital chosen at the time. The grid starts as the fixed
 * menuTitles list. When onSelectItem receives a hospital, fetchModules replaces the grid with the
 * server's function list, keeping only names that appear in menuTitles. Banner data goes from the
 * network into AdInfoDao, and the BannerLoader runnable then reads the stored rows back into the
 * carousel. The fragment registers with CallbackDispatcher in onCreate and onCreateView and
 * removes those listeners in onDestroy; network callbacks post their grid and banner updates
 * through handler.
 */
package com.jalvirix.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.view.MyGridView;
import com.jalvirix.db.AdInfoDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.listener.OnLoadMoreListener;
import com.jalvirix.listener.OnResultListener;
import com.jalvirix.listener.OnSelectItemListener;
import com.jalvirix.entities.ADInfo2;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MainModeEntity;
import com.jalvirix.ui.adapter.MainModeAdapter;
import com.jalvirix.ui.activity.card.TradeRecordsActivity;
import com.jalvirix.ui.activity.intro.DoctorIntroductionWebActivity;
import com.jalvirix.ui.activity.records.ObtainRecordActivity;
import com.jalvirix.ui.activity.records.ObtainRecordFragment;
import com.jalvirix.ui.activity.records.UpLoadMedicaRecordActivity;
import com.jalvirix.ui.activity.user.ChooseDepartmentActivity;
import com.jalvirix.ui.activity.user.HospitalDepartmentActivity;
import com.jalvirix.ui.activity.user.QueryTypeActivity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalDepositActivity;
import com.jalvirix.ui.activity.user.registration.HospitalizeCommentListActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoWaitingListActivty;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.jalvirix.ui.view.ImageCycleView;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Of the four listener methods, only onSelectItem changes state; onClick forwards to VdsAgent,
 * onLoadMore only logs and onResult is empty.
 */
public class MainFragment extends ObtainRecordFragment implements
        View.OnClickListener, OnResultListener, OnLoadMoreListener,
        OnSelectItemListener {
    private static final String TAG3 = "MainFragment";
    /**
     * Request code for the gallery pick; onActivityResult matches it and forwards the picked list
     * to startUploadRecords.
     */
    private static final int REQUEST_UPLOAD_RECORD = 1;
    /**
     * Request code used when openReportPage opens QueryTypeActivity for a report query.
     */
    private static final int REQUEST_QUERY_TYPE = 14; //报告查询反馈码
    // 视图
    private View rootView;
    private ImageCycleView adView;// 广告轮播
    private MyGridView gridView;
    /**
     * Holds the latest banner request so cancelBannerCall can stop it in onDestroy.
     */
    private Call bannerCall;
    private MainModeAdapter modeAdapter;
    /**
     * Created once in loadBanner as a BannerLoader and posted again after every successful banner
     * download.
     */
    private Runnable runnable;

    /**
     * The same client object serves both the module lookup and the banner download.
     */
    private HospitalApi httpClient = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * Starts empty and is set only when onSelectItem finds the hospital row; it is the code
     * fetchModules sends and the extra given to the take-number screen.
     */
    private String hospitalCode = "";  // 医院编码
    private String hospitalName;  // 医院名称
    private int hospitalId;       // 医院id
    /**
     * onSelectItem sets this to 1, and tile taps return early when it equals 2.
     */
    private int hospitalStatus;

    /**
     * Serves both as the default grid and as the list of names allowed from the server. Branches
     * below index positions 1, 2 and 19 directly, so reordering entries changes which tiles those
     * branches match.
     */
    private String[] menuTitles = {"医院科室", "科室介绍", "医院简介", "专家介绍", "医院导航", "当日挂号", "预约挂号", "取号候诊",
            "交易记录", "报告查询", "报告提醒", "智能导诊", "健康卡", "住院清单", "门诊清单", "住院预交金", "余额查询",
            "就医点评", "门诊交费", "门诊充值"};

    /**
     * One shared backing list. fillDefaultModes and the fetchModules callback clear and refill it
     * in place, and each new MainModeAdapter is built over it.
     */
    private ArrayList<MainModeEntity> modeEntities = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate and removed in onDestroy, so hospital selections reach
        // the fragment for its whole lifetime, not only while its view exists.
        CallbackDispatcher.getInstance().addResultListener(this);
        CallbackDispatcher.getInstance().addSelectItemListener(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated only once and reused. The views are still rebound, and the
        // banner and grid rebuilt, on every onCreateView call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }
        bindViews(rootView);
        loadBanner();
        // The grid first shows one tile per menuTitles entry; a later fetchModules result replaces
        // these tiles.
        fillDefaultModes();
        setupGridAdapter(modeEntities);

        // Families are requested only when a hospital is already chosen.
        if (hasHospitalSelected()) {
            requestFamilies();
        }
        // Registered on each view creation; onDestroy removes it.
        CallbackDispatcher.getInstance().addLoadMoreListener(this);

        return rootView;
    }

    private void bindViews(View rootView) {
        gridView = (MyGridView) rootView.findViewById(R.id.main_gridView);
        adView = (ImageCycleView) rootView.findViewById(R.id.ad_view);  // 广告
    }

    private void loadBanner() {
        // The loader is built once and keeps the activity and carousel it was given at that time;
        // later calls reuse it.
        if (runnable == null) {
            runnable = new BannerLoader(getActivity(), adView);
        }
        // With no network, only a toast is shown. The runnable is not posted here, so no stored
        // banner is loaded on this path.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToastRes(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
        } else {
            fetchBanner();
        }
    }

    /**
     * The class is static, so it holds no reference to the fragment. The carousel is held weakly,
     * so a run that arrives after the view is gone does nothing. The context is held strongly.
     */
    static class BannerLoader implements Runnable {

        Context context;
        final WeakReference<ImageCycleView> imageViewRef;

        public BannerLoader(Context context, ImageCycleView adView) {
            this.context = context;
            this.imageViewRef = new WeakReference<>(adView);
        }

        @Override
        public void run() {
            if (context != null) {
                // Reads the stored BANNER_1 rows. When there are none, the carousel is left as it
                // was.
                List<ADInfo2> listAd = AdInfoDao.findAdInfoList(context,
                        "type='" + "BANNER_1" + "'", null, false);
                if (listAd.size() != 0) { // 直接显示本地的数据
                    LogManager.logDebug(TAG3, "---listAd.size()----" + listAd.size());

                    // The carousel may already have been collected; in that case the stored list
                    // is not shown.
                    ImageCycleView imageView = imageViewRef.get();
                    if (imageView != null) {
                        imageView.notifyDataChanged();
                        imageView.setData(listAd, null);
                        LogManager.logVerbose(TAG3, "广告轮播请求成功6 infos.length: " + listAd.size());
                    }
                }
            }
        }
    }

    // 根据医院编码获取开通的功能模块
    private void fetchModules(String code) {
        // Errors go to the failure path, which shows a toast and closes the loading indicator. The
        // grid keeps whatever tiles it had.
        httpClient.getHospitalInfo(getActivity(), code, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToastText(getActivity(), "根据医院名字查询开通的功能失败", Toast.LENGTH_SHORT);
                dismissLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading indicator is closed before any checks, so it also closes when the
                // body is rejected further down.
                dismissLoading();
                // The body can be read only once, so it is kept in a string and used for both the
                // status check and the parse.
                String body = response.body().string();
                LogManager.logVerbose(TAG3, "根据医院名字查询开通的功能成功 response: " + body);

                // Stops unless the HTTP call succeeded and JsonParseUtil accepts the status. The
                // status field is then checked again, and must equal "0", before "data" is parsed.
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(body))
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(body);

                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // "data" must be a JSON array of MainModeEntity objects. Any parse
                        // exception falls to the catch below, which only prints the trace, so the
                        // grid does not change.
                        final ArrayList<MainModeEntity> modes = gson.fromJson(data,
                                new TypeToken<List<MainModeEntity>>() {
                                }.getType());
                        // The list and adapter are changed inside a posted runnable rather than
                        // directly in the network callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                modeEntities.clear();
                                // 只保留名称在menuTitles中的模块
                                if (modes.size() > 0) {
                                    // Each server entry is compared against every title. The
                                    // titles are distinct, so an entry is added at most once. For
                                    // example, a reply with names 预约挂号 and an unlisted name keeps
                                    // one tile.
                                    for (MainModeEntity partner : modes) {
                                        String functionName = partner.getFunctionName();
                                        if (!TextUtils.isEmpty(functionName)) {
                                            for (String functionName2 : menuTitles) {
                                                if (functionName.equals(functionName2)) {
                                                    modeEntities.add(partner);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // 返回结果的模块数据为空时使用默认模块
                                    fillDefaultModes();
                                }
                                setupGridAdapter(modeEntities);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Clears the list first, so calling this again does not double the tiles. It adds one entity
     * per title, in menuTitles order. All fields except the function name are the same fixed
     * values.
     */
    private void fillDefaultModes() {
        modeEntities.clear();
        for (String title : menuTitles) {
            MainModeEntity entity = new MainModeEntity();
            entity.setClientId("S-441300-51142");
            entity.setEnableState("0");
            entity.setHospitalCode("");
            entity.setId("0");
            entity.setOrderNo("0");
            entity.setFunctionName(title);
            modeEntities.add(entity);
        }
    }

    /**
     * Builds a fresh adapter over the given list on every call. The click listener is attached
     * even when gridView is null.
     */
    private void setupGridAdapter(ArrayList<MainModeEntity> modeEntities) {
        modeAdapter = new MainModeAdapter(getActivity(), modeEntities);
        if (gridView != null)
            gridView.setAdapter(modeAdapter);

        // 九宫格菜单项点击事件
        modeAdapter.setOnModeClickListener(new MainModeAdapter.OnModeClickListener() {
            @Override
            public void onModeClick(MainModeEntity entity) {

                // 是否有网
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    ToastUtils.showToastRes(getActivity(), R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }

                // 是否有医院
                if (!hasHospitalSelected()) {
                    openHospitalChooser();
                    return;
                }

                if (TextUtils.isEmpty(hospitalName)) {
                    ToastUtils.showToastText(getActivity(), "请选择医院", Toast.LENGTH_SHORT);
                    return;
                }
                // 如果已选 则判定医院状态
                if (hospitalStatus == 2) {
                    return;
                }

                // Looks up the stored row for the code held by HospitalHolder. Several branches
                // below need this row and do nothing when it is null.
                Hospital holderHospital = HospitalDao.findHospital(getContext(), "code='"
                        + HospitalHolder.getInstance().hospital.code + "'", null, false);

                // Appending "" turns a null name into the text "null", so the equals calls below
                // cannot throw.
                String functionName = entity.getFunctionName() + "";
                // 科室介绍
                if (functionName.equals(menuTitles[1])) {
                    if (holderHospital != null) {
                        String url = ApiUrls.deptIntroUrl + holderHospital.code + "/index.html";
                        startWebActivity(DoctorIntroductionWebActivity.class, url, menuTitles[1]);
                    }
                } else if (functionName.equals(getString(R.string.hospital_department))
                        || functionName.equals(menuTitles[2])) {   // 医院科室 & 医院简介
                    Intent intent = new Intent(getActivity(), HospitalDepartmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Both open the same screen, titled with the tapped function's name.
                    intent.putExtra("title", functionName);
                    startActivity(intent);
                } else if (functionName.equals(getString(R.string.expert_introduction))) {  // 专 家 介 绍
                    if (holderHospital != null) {
                        String url = ApiUrls.doctorIntroUrl + holderHospital.code + "/index.html";
                        startWebActivity(DoctorIntroductionWebActivity.class, url,
                                getString(R.string.expert_introduction));
                    }

                } else if (functionName.equals(getString(R.string.hospital_navigation))) {  // 医 院 导 航

                    // Navigation reads coordinates from HospitalHolder directly, so it does not
                    // depend on the database lookup above.
                    Hospital hospital = HospitalHolder.getInstance().hospital;
                    openNavigation(hospital.latitude, hospital.longtitude);

                } else if (functionName.equals(getString(R.string
                        .today_registration))) { // 当 日 挂 号

                    // Same-day and appointment registration open the same screen; only the "label"
                    // extra tells them apart.
                    Intent intent = new Intent(getActivity(), ChooseDepartmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("label", getString(R.string.today_registration));
                    intent.putExtra("hospital_id", hospitalId);
                    intent.putExtra("hospital_name", hospitalName);
                    startActivity(intent);

                } else if (functionName.equals(getString(R.string
                        .order_registration))) { // 预 约 挂 号
                    if (!TextUtils.isEmpty(hospitalName)) {
                        Intent intent = new Intent(getActivity(), ChooseDepartmentActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("label", getString(R.string
                                .order_registration));
                        intent.putExtra("hospital_id", hospitalId);
                        intent.putExtra("hospital_name", hospitalName);
                        startActivity(intent);
                    } else {
                        ToastUtils.showToastText(getActivity(), "请选择医院", Toast.LENGTH_SHORT);
                    }

                } else if (functionName.equals(getString(R.string
                        .clinic_pay))) { // 门 诊 交 费
                    // Patient-choosing screens get -2 as "extra_from"; quick report checking
                    // passes -1 instead.
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R.string.clinic_pay),
                            -2);
                } else if (functionName.equals(getString(R.string
                        .outpatient_clinic))) {
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R.string.outpatient_clinic),
                            -2);
                } else if (functionName.equals(getString(R.string
                        .attendance_prepaid))
                        || functionName.equals(menuTitles[19])) {
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R.string.attendance_prepaid),
                            -2);
                } else if (functionName.equals(getString(R.string.transaction_records))) {   // 交易记录
                    // startTradeRecords puts its second argument under the "type" extra, so the 4
                    // goes there and -1 goes under "extra_family_id".
                    startTradeRecords(-1, 4, getString(R.string.transaction_records));
                } else if (functionName.equals(getString(R.string.report_query))) {  // 报告查询
                    LogManager.logDebug(TAG3, "查报告");
                    if (holderHospital != null) {
                        // true opens the query-type chooser for a result; false opens the reminder
                        // list directly.
                        openReportPage(true, holderHospital.hid);  // false报告提醒
                    }
                } else if (functionName.equals(getString(R.string.report_remaind))) {  // 报告提醒
                    if (holderHospital != null) {
                        openReportPage(false, holderHospital.hid);
                    }
                } else if (functionName.equals(getString(R.string.report_query))) {  // 选择图片上传病历

                    // Opens the gallery for a result; onActivityResult forwards the picked items
                    // to the upload screen.
                    startActivityForResultTarget(GalleryActivity.class, REQUEST_UPLOAD_RECORD);

                } else if (functionName.equals(getString(R.string
                        .hospitalize_comment))) {  // 就医点评
                    startTargetActivity(HospitalizeCommentListActivity.class);

                } else if (functionName.equals(getString(R.string
                        .smart_examining))) {
                    // 智能导诊：无操作

                } else if (functionName.equals(getString(R.string
                        .health_card))) {
                    // 健康卡：无操作

                } else if (functionName.equals(getString(R.string
                        .inpatient_detail))) {   // 住院清单
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R.string.inpatient_detail),
                            -2);

                } else if (functionName.equals(getString(R.string
                        .inpatient_plagde))) {  // 住院预交金
                    startActivityWithLabel(HospitalDepositActivity.class, getString(R.string.inpatient_plagde),
                            -2);

                } else if (functionName.equals(getString(R.string.take_no_waiting))) { // 取号候诊
                    // The selected hospital code is passed as the "extra" value.
                    startLabeledActivity(TakeNoWaitingListActivty.class, getString(R.string
                            .take_no_waiting), hospitalCode);
                } else if (functionName.equals(getString(R.string
                        .quick_check_report))) {  // 快捷查报告
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R.string.quick_check_report),
                            -1);
                } else if (functionName.equals(getString(R.string.outpatient_detail))) {  // 门诊清单
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R
                            .string.outpatient_detail), -2);

                } else if (functionName.equals(getString(R.string.balance_query))) {  // 余额查询
                    startActivityWithLabel(ChoosePatientActivity.class, getString(R
                            .string.balance_query), -2);
                }
            }
        });
    }


    /**
     * Passes the url and title as extras and sets no launch flags, unlike the helpers below.
     */
    protected void startWebActivity(Class<?> targetClass, String url, String title) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    protected void startTargetActivity(Class<?> targetClass) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends both a label and a free-form extra; the take-number screen and the scan result use
     * this helper.
     */
    protected void startLabeledActivity(Class<?> targetClass, String label, String extra) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    protected void startActivityForResultTarget(Class<?> targetClass, int requestCode) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Started for a result with request code 1004, which onActivityResult here does not check.
     */
    private void startTradeRecords(int type, int hid, String title) {
        Intent intent = new Intent(getActivity(), TradeRecordsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", type);
        intent.putExtra("type", hid);
        intent.putExtra("extra_title", title);
        startActivityForResult(intent, 1004);
    }

    /**
     * Receives the list the gallery returned under "datas" and passes it on under "data", with
     * flag 0.
     */
    private void startUploadRecords(ArrayList<String> urls) {
        Intent intent = new Intent(getActivity(), UpLoadMedicaRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("data", urls);
        intent.putExtra("flag", 0);
        startActivity(intent);
    }

    private void startActivityWithLabel(Class<?> targetClass, String label, int flag) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_label", label);
        intent.putExtra("extra_from", flag);
        startActivity(intent);
    }

    /**
     * The hospitalId parameter shadows the field; callers pass the hid of the stored row.
     */
    private void openReportPage(boolean isShowQueryIntroduction, int hospitalId) {
        // true 报告查询, false 报告提醒
        if (isShowQueryIntroduction) {
            Intent intent = new Intent(getContext(), QueryTypeActivity.class);
            intent.putExtra("hospital_id", hospitalId);
            intent.putExtra("from", "MainFragment");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_QUERY_TYPE);
        } else {
            Intent intent = new Intent(getContext(), ObtainRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("label", getString(R.string.report_remaind));
            intent.putExtra("extra", "");
            intent.putExtra("hid", hospitalId);
            startActivity(intent);
        }
    }

    /**
     * Builds a geo URI from the two strings as given. For example, latitude "23.1" and longitude
     * "114.4" give "geo:23.1,114.4".
     */
    private void openNavigation(String latitude, String longtitude) {

        try {
            Uri mUri = Uri.parse("geo:" + latitude + "," + longtitude);
            Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
            startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(getContext(), R.string.navigated_app_not_found, true);
        }

    }

    /**
     * Any earlier request for the home publicity URL is cancelled first, so two replies do not
     * both rewrite the stored rows.
     */
    private void fetchBanner() {
        // 取消之前的请求
        cancelRequest(ApiUrls.getHomePublicityUrl);

        bannerCall = httpClient.getDepartmentInfo(getActivity(), "BANNER_1", new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the stored rows are left as they were.
                LogManager.logVerbose(TAG3, "广告轮播请求失败 request: " + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String body = response.body().string();
                LogManager.logVerbose(TAG3, "广告轮播请求成功 response: " + body);

                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(body))
                    return;

                // 删除原来的数据
                List<ADInfo2> listAd = AdInfoDao.queryAdInfoList(getActivity(), "type='" + "BANNER_1" + "'", null, false);
                AdInfoDao.deleteAdInfoList(getActivity(), listAd);

                ArrayList<ADInfo2> infos = GsonHelper.parseBannerList(body);
                // 将新数据放入表中
                AdInfoDao.saveAdInfoList(getActivity(), infos);

                handler.post(runnable);

            }
        });

    }


    /**
     * Does nothing when no request was made or the request is already cancelled.
     */
    private void cancelBannerCall() {
        if (bannerCall != null && !bannerCall.isCanceled()) {
            bannerCall.cancel();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Only reports the click to VdsAgent; no view is handled here.
        VdsAgent.onClick(this, v);
    }

    @Override
    public void onResume() {
        //开始轮播
        adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        //结束轮播
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onRequestFinished(boolean isSuccessful, String url, String message) {

        if (isSuccessful) {
            if (url.equals(URL_GET_CONFIGURATION)) {
            }
        } else {
            if (url.equals(URL_GET_CONFIGURATION)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // The banner request is cancelled first, so its callback does not save rows or post the
        // runnable. Pending handler posts are then dropped, and all three listeners are removed
        // before super.onDestroy.
        cancelBannerCall();
        // 清除并回收缓存
        adView.destroy();
        // Clears the image loader's in-memory cache after the carousel is destroyed.
        ImageLoader.clearMemoryCache();
        handler.removeCallbacksAndMessages(null);
        CallbackDispatcher.getInstance().removeLoadMoreListener(this);
        CallbackDispatcher.getInstance().removeResultListener(this);
        CallbackDispatcher.getInstance().removeSelectItemListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 100, the "result" string is stored in remindType and passed as the
        // extra to the scan report screen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            remindType = data.getStringExtra("result");
            startLabeledActivity(ObtainRecordActivity.class, getString(R.string.report_scan), remindType);
        } else if (requestCode == REQUEST_UPLOAD_RECORD && resultCode == Activity.RESULT_OK) {
            // The gallery result arrives under "datas".
            startUploadRecords(data.getStringArrayListExtra("datas"));
        }
    }


    @Override
    public void onLoadMore() {  // 热门轮播回调
        // Only writes a debug log.
        LogManager.logDebug(TAG3, "热门--刷新回调");
    }

    @Override
    public void onResult(String name) {
    }

    @Override
    public void onSelectItem(String name, int id, boolean pageCreate) {
        // The selection is ignored while the fragment is detached. Status, name and id are set
        // even when the lookup below finds nothing.
        if (getActivity() != null) {
            hospitalStatus = 1;
            hospitalName = name;
            hospitalId = id;
            // Looks up the row by hid; for example, id 12 queries "hid=12". Only a found row sets
            // hospitalCode, refreshes the state and loads that hospital's modules.
            Hospital hospital = HospitalDao.findHospital(getActivity(), "hid=" + hospitalId, null, false);
            if (hospital != null) {
                hospitalCode = hospital.code;
                refreshHospitalState();
                fetchModules(hospitalCode);
            } else {
                ToastUtils.showToastText(getActivity(), "请手动选择医院", Toast.LENGTH_SHORT);
            }
        }
    }
}
