/*
 * Shows one doctor's profile and schedules, lets the user follow or unfollow the doctor, and leads
 * from a chosen schedule and time slot to the booking screen. onCreate reads the doctor id, label
 * and department from the intent and then sends the doctor-info request. Every request goes
 * through the RegistrationApi2 instance with this activity as callback, and its Call is kept in
 * callMap under the matching URL constant. onResponse routes each reply by comparing the request
 * URL with those constants, parses fields in the callback and posts view updates to mainHandler.
 * Tapping a schedule stores it and loads time slots into a right-side drawer. Tapping a slot
 * passes a 17-element parameter array to BookingRegisterOkActivity, so a schedule click must come
 * before any slot click.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.DoctorSchedule;
import com.jalvirix.entities.HealthMetric;
import com.jalvirix.ui.adapter.OrderTimeAdapter;
import com.jalvirix.ui.adapter.ScheduleAdapter;
import com.jalvirix.ui.activity.user.BookingRegisterOkActivity;
import com.jalvirix.ui.activity.user.DoctorGoodSkillActivity;
import com.jalvirix.ui.activity.user.DoctorIntroductionActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ScrollView>, HttpHelper.HttpCallback,
        ScheduleAdapter.ScheduleClickListener {
    private static final String TAG = "DoctorDetailActivity";

    /**
     * Result code that updateAttention sets with an "attented" boolean extra; a later setResult,
     * such as the one made on back, replaces it because an activity keeps only its last result.
     */
    private static final int RESULT_ATTENTION = 1001;

    /**
     * 请求类型标识
     */
    private static final String REQUEST_DOCTOR_INFO = ApiUrls.getRegDoctorInfoUrl;
    /**
     * Each URL constant is both the key into callMap and the value that onResponse and onFailure
     * compare with the request URL to tell replies apart.
     */
    private static final String REQUEST_COLLECTION = ApiUrls.regCollectionUrl;
    private static final String REQUEST_SCHEDULE_LIST = ApiUrls.getRegScheduleListUrl;

    private PullToRefreshScrollView refreshScrollView;
    private ImageView avatarImage;
    private TextView nameText, gradeText, orderCountText, attentionCountText, attentionButton,
            hospitalDepartmentText, specialtyText, departmentText,
            introText, valueCountText;

    private LinearLayout valueLayout;
    private ListView scheduleListView;

    /**
     * Holds -1 when the intent has no "doctorId" extra.
     */
    private long doctorId;
    private String doctorName, doctorRank, doctorPhoto, specialty, intro, hospitalName,
            departmentName, value;

    private String hospitalId;
    /**
     * Defaults to 1 when no "departmentId" extra is passed, and getDepartmentName treats 1 as the
     * case where the name comes from the intent.
     */
    private long departmentId;

    /**
     * isAttented starts from the server's iscollected flag and is flipped by updateAttention after
     * each successful collection request.
     */
    private boolean isAttented, isExpert;
    private int collectionCount, regHistoryCount, reviewCount;
    private double registerFee, clinicFee, expertFee;
    private String hospitalNotice, treatmentNotice, regDate;

    /**
     * Set to 1 when the label matches the today_registration string and 0 otherwise; it is sent
     * with the detail, collection and time-slot requests.
     */
    private int regType;
    /**
     * Set by onScheduleClick; buildParams reads its three fees, so a drawer slot can only be
     * booked after a schedule was tapped.
     */
    private DoctorSchedule selectedSchedule;

    /**
     * Holds at most one Call per request kind, because each request method cancels and removes the
     * previous entry before storing the new one.
     */
    private Map<String, Call> callMap = new HashMap<>();
    private RegistrationApi2 api = new BaseApi<RegistrationApi2>().
            resolveApi(BaseApi.ApiType.REGISTRATION);

    private List<DoctorSchedule> scheduleList = new ArrayList<>();
    /**
     * Replaced wholesale by each schedule-list response and cleared when that request fails, so
     * the drawer never mixes slots from two schedules.
     */
    private List<HealthMetric> drawerItems = new ArrayList<>();
    private DrawerLayout drawerLayout;

    /**
     * getStringExtra returns null when the extra is absent, which is why isLabel checks for null.
     */
    private String label = "";
    /**
     * Read from the detail response and forwarded unchanged to the booking screen.
     */
    private int regPayType = 0;//判断切换支付

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);

        // The extras are read before initViews because initViews derives regType from label, and
        // getDepartmentName needs departmentId.
        doctorId = getDoctorId();
        label = getIntent().getStringExtra("label");
        departmentId = getIntent().getLongExtra("departmentId", 1);
        departmentName = getDepartmentName(this, departmentId);

        // initViews must run before requestDoctorDetail, which sends this.regType that initViews
        // has just set.
        initViews();
        showLoadingDialog(this);
        requestDoctorDetail(doctorId);
    }

    /**
     * Null-safe comparison: a missing label never matches, so regType falls back to 0.
     */
    private boolean isLabel(String comperStr) {
        return label == null ? false : label.equals(comperStr);
    }

    /**
     * Returns the "params" string array extra, or null when the intent carries none.
     */
    private String[] getRequestParams() {
        return getIntent().getStringArrayExtra("params");
    }

    private long getDoctorId() {
        return getIntent().getLongExtra("doctorId", -1);
    }

    private void initViews() {
        refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        avatarImage = (ImageView) findViewById(R.id.img_icon);
        nameText = (TextView) findViewById(R.id.tv_name);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        orderCountText = (TextView) findViewById(R.id.tv_order_count);
        attentionCountText = (TextView) findViewById(R.id.tv_attention_count);
        attentionButton = (TextView) findViewById(R.id.tv_attention);
        hospitalDepartmentText = (TextView) findViewById(R.id.tv_hospital_department);
        specialtyText = (TextView) findViewById(R.id.tv_specialty_desc);
        departmentText = (TextView) findViewById(R.id.tv_department);
        introText = (TextView) findViewById(R.id.tv_intro_desc);
        valueCountText = (TextView) findViewById(R.id.tv_value_count);

        valueLayout = (LinearLayout) findViewById(R.id.tv_value_ll);
        scheduleListView = (ListView) findViewById(R.id.list_schedule);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locking closed stops the user from swiping the drawer open; showDrawer still opens it
        // from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        attentionButton.setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.tv_intro_more).setOnClickListener(this);
        findViewById(R.id.tv_value_more).setOnClickListener(this);
        valueLayout.setOnClickListener(this);
        specialtyText.setOnClickListener(this);

        refreshScrollView.setOnRefreshListener(this);
        ScrollView scrollView = refreshScrollView.getRefreshableView();
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // With a label equal to the today_registration string, regType becomes 1; any other label,
        // or none, gives 0.
        if (isLabel(getString(R.string.today_registration))) {//专家当天/预约号资源下一层级标示，为0号表示预约，1号表示当天
            regType = 1;
        } else {
            regType = 0;
        }
    }

    /**
     * Header and content are shown or hidden together; onResponse shows them once the doctor
     * details have been parsed.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_header).setVisibility(View.GONE);
            findViewById(R.id.layout_content).setVisibility(View.GONE);
        }
    }

    /**
     * Reads fields set by parseDoctorDetail, so it only runs from the detail-response runnable.
     */
    private void fillData() {
        ImageLoader.loadImage(doctorPhoto, avatarImage, this);

        nameText.setText(doctorName);
        gradeText.setText(doctorRank);
        // The counts are formatted into string resources, e.g. regHistoryCount 12 fills the
        // order_count pattern with 12.
        orderCountText.setText(getString(R.string.order_count, regHistoryCount));
        attentionCountText.setText(getString(R.string.attention_count, collectionCount));
        // Produces text like "hospitalName,departmentName"; a null name shows as "null".
        String hosAndDepart = hospitalName + "," + departmentName;
        hospitalDepartmentText.setText(hosAndDepart);

        // The fields themselves are overwritten, so DoctorGoodSkillActivity and
        // DoctorIntroductionActivity later receive the placeholder text rather than an empty
        // string.
        if (specialty.equals("") || specialty.equals("未知")) {
            specialty = "暂无擅长领域介绍";
        }
        if (intro.equals("") || intro.equals("未知")) {
            intro = "暂无相关简介";
        }
        specialtyText.setText(specialty);
        departmentText.setText(departmentName);
        introText.setText(intro);
        valueCountText.setText(getString(R.string.valu_count, reviewCount));
    }

    private void bindSchedules() {
        String labelStr = "";
        // labelStr stays empty unless the label equals one of the two registration strings; the
        // adapter receives that exact text.
        if (isLabel(getString(R.string.today_registration))) {
            labelStr = getString(R.string.today_registration);
        } else if (isLabel(getString(R.string.order_registration))) {
            labelStr = getString(R.string.order_registration);
        }
        ScheduleAdapter adapter = new ScheduleAdapter(this, scheduleList, this, labelStr);
        scheduleListView.setAdapter(adapter);
        // Called after setAdapter so the height is computed from the new rows.
        ListViewUtils.fitListViewHeight(scheduleListView, 0, 0);
    }

    /**
     * The argument is the follow state before the tap: true means the user was following and the
     * collection request has just unfollowed.
     */
    private void updateAttention(boolean attented) {
        attentionButton.setEnabled(true);
        if (attented) {
            showToastRes(this, R.string.toast_collect_cancel, true);
            // Listeners registered with CallbackDispatcher are notified only on unfollow; the
            // follow case notifies through dispatchProgress in onResponse.
            CallbackDispatcher.getInstance().dispatchCallback();

            // Pre-decrement updates the field before formatting, e.g. a count of 5 shows 4 and
            // stays 4 for the back result.
            attentionCountText.setText(getString(R.string.attention_count, --collectionCount));

            isAttented = false;

            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size first.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_focus_icon);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            attentionButton.setCompoundDrawables(drawable, null, null, null);
            attentionButton.setText(R.string.attention);
            attentionButton.setSelected(false);
        } else {
            showToastRes(this, R.string.toast_collect_susseccfully, true);
            attentionCountText.setText(getString(R.string.attention_count, ++collectionCount));
            isAttented = true;
            attentionButton.setSelected(true);
            attentionButton.setText(R.string.attented);
            // The followed state shows text only, with the icon removed.
            attentionButton.setCompoundDrawables(null, null, null, null);
        }

        // 带回关注结果
        Intent data = new Intent()
                .putExtra("attented", isAttented);
        setResult(RESULT_ATTENTION, data);
    }

    /**
     * 显示侧边栏
     */
    private void showDrawer() {
        // Posted to mainHandler because it is called from network callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView emptyView = (TextView) findViewById(R.id.default_right_tv);
                ListView drawerListView = (ListView) findViewById(R.id.list_drawer);

                // An empty list shows the default_right_tv text instead of the list.
                if (drawerItems.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    drawerListView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    drawerListView.setVisibility(View.VISIBLE);

                    // A new adapter is built each time because drawerItems is replaced, not
                    // updated in place.
                    OrderTimeAdapter adapter = new OrderTimeAdapter(DoctorDetailActivity.this, drawerItems);
                    drawerListView.setAdapter(adapter);
                    drawerListView.setOnItemClickListener(DoctorDetailActivity.this);
                }

                // Opened in both branches, so a failed or empty slot request still shows the
                // drawer with its empty view.
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    /**
     * 关闭侧边栏
     */
    private void closeDrawer() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
    }

    /**
     * For any id other than 1, looks up the local department table with a clause like "did='42'"
     * and prefers departmentName over name; for id 1 uses the intent's "departmentName" extra.
     * Every other outcome returns "".
     */
    private String getDepartmentName(Context context, long id) {
        if (id != 1) {
            //直接根据departmentId,获取对应的科室名称
            departmentId = id;
            Department department = DepartmentDao.findDepartment(context, "did='" + id + "'", null, false);
            if (department != null) {
                // A department row with an empty departmentName falls back to its name field.
                if (!TextUtils.isEmpty(department.departmentName)) {
                    return department.departmentName;
                } else {
                    return department.name;
                }
            }
        } else if (id == 1) {
            String department = getIntent().getStringExtra("departmentName");
            // CommonUtils.isBlank decides whether the extra is usable; otherwise the method falls
            // through to "".
            if (!CommonUtils.isBlank(department)) {
                return department;
            }
        }

        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels in-flight calls once the activity is destroyed.
        cancelRequests();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; other keys go to the superclass.
        boolean processed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the drawer open, back only closes it and the activity stays.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                closeDrawer();
            } else {
                // Returns the latest order count, follow count and doctor id so the caller can
                // refresh its entry for this doctor.
                setResult(RESULT_OK,
                        new Intent().putExtra("order_count", regHistoryCount)
                                .putExtra("attention_count", collectionCount)
                                .putExtra("doctor_id", doctorId));
                finish();
            }
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 101 with RESULT_OK closes this screen; other results are ignored.
        if (requestCode == 101 && resultCode == RESULT_OK) {

            // 如果预约成功，则退出页面
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.backBtn:
                // Same result as the hardware back path, so both exits report identical extras.
                setResult(RESULT_OK,
                        new Intent().putExtra("order_count", regHistoryCount)
                                .putExtra("attention_count", collectionCount)
                                .putExtra("doctor_id", doctorId));
                finish();
                break;
            case R.id.tv_attention:
                // The button stays disabled until updateAttention re-enables it, or until it is
                // found that no request can be sent, which blocks double taps from sending two
                // collection requests.
                v.setEnabled(false);
                showLoadingDialog(this);
                // The hospital code comes from the shared HospitalHolder; without a hospital no
                // request is sent.
                Hospital hospital = HospitalHolder.getInstance().hospital;
                if (hospital != null) {
                    // Department id and regType are sent as decimal strings, e.g. 42 and 1 become
                    // "42" and "1".
                    requestCollection(doctorId, hospital.code, departmentId + "", regType + "");
                } else {
                    v.setEnabled(true);
                    dismissLoadingDialog();
                }
                break;
            case R.id.tv_specialty_desc: {
                Intent intent = new Intent();
                intent.setClass(this, DoctorGoodSkillActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // specialty may already hold the placeholder set by fillData.
                intent.putExtra("doctorspecailty", specialty);
                startActivity(intent);
                break;
            }
            case R.id.tv_intro_more: {
                Intent intent = new Intent();
                intent.setClass(this, DoctorIntroductionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("intro", intro);
                startActivity(intent);
                break;
            }
            // The value row and its "more" link open the same comment list.
            case R.id.tv_value_ll:
            case R.id.tv_value_more:
                openComments();
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Pull-to-refresh re-sends the detail request, and cancelPendingRequest drops any earlier
        // one still in flight.
        requestDoctorDetail(doctorId);
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        LogManager.logDebug(TAG, "onFailure !!" + exception.getMessage());
        dismissLoadingDialog();
        // The loading dialog and refresh spinner are stopped for every failure, whichever request
        // failed.
        stopRefresh();

        // Only a failed time-slot request opens the drawer, and it shows its empty view because
        // the list is cleared first.
        if (call.request().url().toString().equals(REQUEST_SCHEDULE_LIST)) {
            drawerItems.clear();
            showDrawer();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Stopped before the status check so neither indicator stays up after an error reply.
        dismissLoadingDialog();
        stopRefresh();

        // The body can be read only once, so the string is kept and reused for the status check,
        // parsing and error message.
        String jsonStr = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + jsonStr);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(jsonStr)) {
            // Fields are parsed here in the callback, but views are only touched inside runnables
            // posted to mainHandler.
            if (response.request().url().toString().equals(REQUEST_DOCTOR_INFO)) {//获取医生详情
                parseDoctorDetail(jsonStr);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setContentVisible(true);

                        attentionButton.setEnabled(true);
                        if (isAttented) {
                            attentionButton.setSelected(true);
                            attentionButton.setText(R.string.attented);
                            attentionButton.setCompoundDrawables(null, null, null, null);
                        }

                        fillData();
                        bindSchedules();
                    }
                });
            } else if (response.request().url().toString().equals(REQUEST_COLLECTION)) {//收藏
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isSelected still reflects the state before the toggle, which is what
                        // updateAttention expects.
                        updateAttention(attentionButton.isSelected());
                    }
                });
                // Runs on the callback, not the main thread, and is sent for both follow and
                // unfollow replies.
                CallbackDispatcher.getInstance().dispatchProgress(true, doctorId);
            } else if (response.request().url().toString().equals(REQUEST_SCHEDULE_LIST)) {
                // The array is taken from the top-level "data" field; a missing field is passed on
                // as null.
                drawerItems = parseItems(JsonParseUtil.parseJsonObject(jsonStr).optJSONArray("data"));
                showDrawer();
            }
        } else {
            // 未作离线处理时显示错误吐司
            if (!showOfflineDialogIfNeeded(jsonStr)) {
                // When the body has no "msg", the toast text is "".
                JSONObject json = JsonParseUtil.parseJsonObject(jsonStr);
                showToastStr(this, json != null ? json.optString("msg") : "", true);
            }
        }
    }

    @Override
    public void onScheduleClick(View view, long id, DoctorSchedule schedule) {
        LogManager.logDebug(TAG, "onItemClick : id " + id);
        showLoadingDialog(DoctorDetailActivity.this);
        // regDate and selectedSchedule are kept for buildParams when a slot is chosen later.
        regDate = schedule.workDate;
        this.selectedSchedule = schedule;
        // The schedule's workType is passed as the week argument of the slot request.
        requestSchedules(doctorId, schedule.workDate, schedule.workType);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (parent.getId() == R.id.list_drawer) {
            HealthMetric item = (HealthMetric) parent.getAdapter().getItem(position);
            if (item != null) {
                // A slot with level 0 only shows the order-full toast and keeps the drawer open.
                if (item.level == 0) {
                    showToastRes(this, R.string.toast_order_full, true);
                } else {
                    closeDrawer();

                    Intent intent = new Intent(this, BookingRegisterOkActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The time-slot text sent as params[7] is built from the item's sortOrder and
                    // typeName.
                    intent.putExtra("params", buildParams(item.sortOrder + item.typeName));
                    intent.putExtra("label", label);
                    //支付途径
                    intent.putExtra("regPayType", regPayType);
                    // The slot's note field is forwarded as the schedule id.
                    intent.putExtra("scheduleId", item.note);
                    startActivity(intent);
                }
            }
        }
    }

    private void requestDoctorDetail(long doctorId) {
        cancelPendingRequest(REQUEST_DOCTOR_INFO);

        // The detail request is sent through loadDoctorSchedule with the current regType and
        // department id.
        Call call = api.loadDoctorSchedule(this, String.valueOf(doctorId), this.regType, departmentId + "", this);
        callMap.put(REQUEST_DOCTOR_INFO, call);
    }

    private void requestCollection(long doctorId, String hospitalCode, String departmentId, String type) {
        cancelPendingRequest(REQUEST_COLLECTION);

        // The follow or unfollow request is sent through loadDoctorDetail; the server decides the
        // direction, and the reply is applied by toggling the button state.
        Call call = api.loadDoctorDetail(this, String.valueOf(doctorId), hospitalCode, departmentId, type, this);
        callMap.put(REQUEST_COLLECTION, call);
    }

    private void requestSchedules(long doctorId, String date, int week) {
        // A new slot request replaces any one still pending, so quick taps on two schedules leave
        // only the last reply.
        cancelPendingRequest(REQUEST_SCHEDULE_LIST);

        // regType is recomputed from the label, giving the same value that initViews set.
        if (isLabel(getString(R.string.today_registration))) {//专家当天/预约号资源下一层级标示，为0号表示预约，1号表示当天
            regType = 1;
        } else {
            regType = 0;
        }

        Call call = api.loadDoctorWorkTimes(this,
                String.valueOf(doctorId),
                date,
                regType,
                week,
                departmentId + "",

                this);
        callMap.put(REQUEST_SCHEDULE_LIST, call);
    }

    private void cancelRequests() {
        // Entries are cancelled but not removed, and calls that are already cancelled are skipped.
        for (Call call : callMap.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    private void cancelPendingRequest(String requestTag) {
        // Removing the entry before cancelling keeps callMap limited to live calls of each kind.
        if (callMap.containsKey(requestTag)) {
            Call call = callMap.remove(requestTag);
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }


    private void parseDoctorDetail(String jsonStr) {
        JSONObject data = JsonParseUtil.parseJsonObject(
                JsonParseUtil.parseJsonObject(jsonStr).optString("data"));

        doctorName = data.optString("doctorname");
        doctorRank = data.optString("doctorrank");
        specialty = data.optString("doctorspecialty");
        intro = data.optString("doctorintro");
        doctorPhoto = data.optString("doctorphoto");
        hospitalName = data.optString("hospitalname");
        departmentName = data.optString("departmentname");
        value = data.optString("value");
        // An empty department name from the server falls back to the local lookup or the intent
        // extra.
        if (TextUtils.isEmpty(departmentName)) {
            departmentName = getDepartmentName(this, departmentId);
        }

        // A missing fee field gives NaN from optDouble.
        registerFee = data.optDouble("registerfee");
        clinicFee = data.optDouble("clinicfee");
        expertFee = data.optDouble("expertfee");
        // Any nonzero iscollected counts as followed, while isexpert must be exactly 1.
        isAttented = data.optInt("iscollected") != 0;
        isExpert = data.optInt("isexpert") == 1;

        hospitalId = data.optString("hospitalid");
        hospitalNotice = data.optString("hospitalnotice");
        treatmentNotice = data.optString("treatmentnotice");
        reviewCount = data.optInt("countofreview");
        collectionCount = data.optInt("countofcollection");
        regHistoryCount = data.optInt("countofreghistory");

        // 排班
        scheduleList = JsonParseUtil.parseDoctorScheduleList(
                data.optJSONArray("schedulelist"));

        // A missing regPayType gives 0, the same as the field's initial value.
        regPayType = data.optInt("regPayType");

    }

    private List<HealthMetric> parseItems(JSONArray jsonArray) {
        // Delegates to JsonParseUtil.parseTimeSlotList.
        return JsonParseUtil.parseTimeSlotList(jsonArray);
    }

    private void stopRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted because stopRefresh is called from network callbacks.
                refreshScrollView.onRefreshComplete();
            }
        });
    }

    // 构建跳转参数数组
    private String[] buildParams(String timeSlot) {
        // Index order is fixed: ids 0-2, fees 3-5, date 6, slot 7, expert flag 8, notices 9-10,
        // doctor and department text 11-15, value 16; the booking screen reads it by position.
        String[] arrayParams = new String[17];

        arrayParams[0] = hospitalId;
        arrayParams[1] = departmentId + "";
        arrayParams[2] = doctorId + "";
        // Fees come from the tapped schedule rather than from the doctor-level fees parsed from
        // the detail reply.
        arrayParams[3] = String.valueOf(selectedSchedule.registerFee);
        arrayParams[4] = String.valueOf(selectedSchedule.clinicFee);
        arrayParams[5] = String.valueOf(selectedSchedule.expertFee);

        arrayParams[6] = regDate;
        arrayParams[7] = timeSlot;
        // Sent as the text "true" or "false".
        arrayParams[8] = isExpert + "";

        // 医院须知和就诊须知
        arrayParams[9] = hospitalNotice == null ? "" : hospitalNotice;
        // Both notices become "" when null, while the fields at 11-16 are passed as they are.
        arrayParams[10] = treatmentNotice == null ? "" : treatmentNotice;
        LogManager.logDebug(TAG, "params[10]=" + treatmentNotice);
        // 医生和科室参数
        arrayParams[11] = doctorName;
        arrayParams[12] = doctorRank;
        arrayParams[13] = hospitalName;
        arrayParams[14] = departmentName;
        arrayParams[15] = doctorPhoto;
        arrayParams[16] = value;

        return arrayParams;
    }

    private void openComments() {
        Intent intent = new Intent(this, CommentListActivity.class);

        CommentItem commentItem = new CommentItem();
        // The long id is converted through its text, so an id outside int range throws
        // NumberFormatException.
        commentItem.doctorId = Integer.valueOf(String.valueOf(doctorId));
        commentItem.doctorName = doctorName;
        commentItem.doctorRank = doctorRank;
        commentItem.departmentName = departmentName;
        commentItem.hospitalName = hospitalName;
        commentItem.doctorPhoto = doctorPhoto;
        Bundle bundle = new Bundle();
        // The item is wrapped in a Bundle under "item", and the Bundle is sent as the "bundle"
        // extra.
        bundle.putParcelable("item", commentItem);
        intent.putExtra("bundle", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
