/*
 * Lists the doctors of one department, one page at a time. onCreate finishes at once if
 * checkHospitalSelected fails; otherwise it requests page 1 with the hospital id from
 * HospitalHolder and the department id extra. Each successful response's "data" array is parsed
 * with Gson and appended on the main thread to the list the adapter shares. Pulling up from the
 * end raises pageNo and requests the next page, and failures roll pageNo back so the next pull
 * asks for the same page again. Tapping a row opens DoctorIntroductionDetailActivity with that
 * doctor's fields as extras.
 */
package com.jalvirix.ui.activity.intro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 点击“科室介绍”点击某一项科室，进入该页面，加载网络接口展示该科室下全部的医生信息列表
 */
public class DoctorListIntroductionActivity extends BaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2,
        HttpHelper.HttpCallback {
    /**
     * Intent extra keys read by getDepartmentId and getDepartmentName.
     */
    public static final String DEPARTMENT_ID = "department_id";
    public static final String DEPARTMENT_NAME = "department_name";

    private static final String TAG = "DoctorListIntroductionActivity";

    /**
     * Rows asked for per request; pageNo counts pages from 1.
     */
    private static final int PAGE_SIZE = 10;

    private PullToRefreshListView listView;
    private DoctorListAdapter adapter;
    /**
     * Tag that each page request is stored under, so a new request cancels one still pending under
     * it.
     */
    private static final String requestTag = ApiUrls.queryDoctorListUrl;
    /**
     * The adapter stores this same list object, so addDoctors grows this field too, and rows
     * accumulate across pages.
     */
    private List<Doctor> doctors = new ArrayList<>();
    /**
     * Raised before each load-more request and lowered on failure only while above 1, so it never
     * drops below 1.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish() skips the layout and the first request, which would read
        // the hospital from HospitalHolder.
        if (!checkHospitalSelected()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_doctor_list_intro);
        initViews();


        showLoadingDialog(this);
        requestDoctors(getDepartmentId());
    }

    private String getDepartmentId() {
        String departmentId = getIntent().getStringExtra(DEPARTMENT_ID);
        if (TextUtils.isEmpty(departmentId)) {
            return "";
        }
        return departmentId;
    }

    private String getDepartmentName() {
        String name = getIntent().getStringExtra(DEPARTMENT_NAME);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.list);
        // The pull wrapper holds an inner ListView; the divider, the item clicks and the adapter
        // go on that inner list, and the refresh listener goes on the wrapper.
        ListView temp = listView.getRefreshableView();
        temp.setDivider(null);
        temp.setOnItemClickListener(this);
        adapter = new DoctorListAdapter(this, doctors);
        temp.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled and refreshComplete enables pulling from the end, so the
        // load-more callback only runs once the first page has loaded.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void requestDoctors(String departmentId) {
        // A request still pending under requestTag is dropped, so quick repeated pulls keep only
        // the latest page request.
        cancelRequest(requestTag);
        // The hospital id is read from the HospitalHolder singleton on every request, not cached
        // here.
        String hospitalId = HospitalHolder.getInstance().hospital.pkregHospitalId;
        Call call = new BaseApi<HospitalApi>()
                .resolveApi(BaseApi.ApiType.NONE)
                .getDepartmentDoctors(this, hospitalId, departmentId, pageNo, PAGE_SIZE, this);
        putRequest(requestTag, call);
    }

    /**
     * Runs on mainHandler because the adapter and list must change on the UI thread; results are
     * appended, never replacing earlier pages.
     */
    private void showDoctors(final List<Doctor> doctors) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner ends before the rows are added, and on the first page this is also
                // where load-more is switched on.
                refreshComplete();
                appendDoctors(doctors);
            }
        });
    }

    /**
     * It runs after every successful page, even an empty one, so pulling from the end stays
     * possible.
     */
    private void refreshComplete() {
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.onRefreshComplete();
        }
    }

    /**
     * The spinner ends but the mode is left unchanged, so if the first page fails the list stays
     * DISABLED and cannot pull for more.
     */
    private void stopRefreshing() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    private void appendDoctors(List<Doctor> doctors) {
        adapter.addDoctors(doctors);
    }

    /**
     * Example: {"data":[{"id":7,"bsDoctorName":"Li"}]} gives one Doctor with doctorId 7; if "data"
     * is missing, optString gives "", Gson returns null, and an empty list is used instead.
     */
    private List<Doctor> parseDoctors(String responseStr) {
        JSONObject response = JsonParseUtil.parseJsonObject(responseStr);
        List<Doctor> doctors = parseDoctorList(response.optString("data"));
        if (null == doctors) {
            return new ArrayList<>();
        }

        return doctors;
    }

    private List<Doctor> parseDoctorList(String strMsg) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Doctor>, so Gson
        // builds Doctor objects rather than plain maps.
        Gson gson = new Gson();
        return gson.fromJson(strMsg, new TypeToken<ArrayList<Doctor>>() {
        }.getType());
    }

    private void openDoctorDetail(Doctor doctor) {
        Intent intent = new Intent(this, DoctorIntroductionDetailActivity.class);
        // Tapping again while the detail page is on top does not stack a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The int doctorId travels as a string extra, and the department name comes from this
        // page's own extra; the intro is not passed because the detail page fetches it itself.
        intent.putExtra(DoctorIntroductionDetailActivity.NAME, doctor.name);
        intent.putExtra(DoctorIntroductionDetailActivity.PIC_URL,doctor.photo);
        intent.putExtra(DoctorIntroductionDetailActivity.RANK, doctor.rank);
        intent.putExtra(DoctorIntroductionDetailActivity.DEPARTMENT,getDepartmentName());
        intent.putExtra(DoctorIntroductionDetailActivity.DOCTOR_ID, String.valueOf(doctor.doctorId));
        startActivity(intent);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        cancelAllRequests();
        super.onDestroy();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The dialog is dismissed here as well as in onResponse, so a failed request also closes
        // it.
        dismissLoadingDialog();
        LogManager.logDebug(TAG, " onFailure : " + call.request().url().toString() + " msg : " + e.getMessage());
        // Rollback example: a pull moves pageNo from 1 to 2; if that call fails, pageNo returns to
        // 1, and the next pull asks for page 2 again.
        if (pageNo > 1) {
            --pageNo;
        }
        stopRefreshing();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body can be read only once, so it is kept as one string for logging, the status
        // check and parsing.
        final String responseStr = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseStr);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseStr)) {
            showDoctors(parseDoctors(responseStr));
        } else {
            // A rejected response rolls the page back just as a network failure does.
            if (pageNo > 1) {
                --pageNo;
            }
            stopRefreshing();
            //check offline first
            if (!showOfflineDialogIfNeeded(responseStr)) {
                JSONObject json = JsonParseUtil.parseJsonObject(responseStr);
                String msgStr = "";
                if (json != null) {
                    msgStr = json.optString("msg");
                }
                if (!TextUtils.isEmpty(msgStr)) {
                    showToastStr(this, msgStr, true);
                }
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
        //do nothing
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
        // The page is raised before the request because requestDoctors reads the pageNo field.
        ++pageNo;
        requestDoctors(getDepartmentId());
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        VdsAgent.onItemClick(this, adapterView, view, i, l);
        // The Doctor is taken from the clicked AdapterView's own adapter at position i, and the
        // cast expects a Doctor at that position.
        openDoctorDetail((Doctor) adapterView.getAdapter().getItem(i));
    }


    /**
     * Renders each Doctor as a row of name, rank, intro and photo, reusing row views through a
     * ViewHolder kept in the view tag.
     */
    class DoctorListAdapter extends BaseAdapter {

        List<Doctor> doctors;
        LayoutInflater inflater;
        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
        ImageScaleType sampleSize = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        String successText;
        String failureText;

        public DoctorListAdapter(Context context, List<Doctor> doctors) {
            this.doctors = doctors;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.successText = context.getString(R.string.success);
            this.failureText = context.getString(R.string.failuer);
            this.displayOptions = buildImageOptions(false, sampleSize);
        }

        /**
         * Besides returning the options, it also stores them in displayOptions, and the
         * constructor then assigns the same object again.
         */
        private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions(boolean roundCorner, ImageScaleType sampleSize) {
            displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_loading_img)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(sampleSize)
                    .displayer(new FadeInBitmapDisplayer(100))
                    .bitmapConfig(roundCorner ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                    .build();
            return displayOptions;
        }

        /**
         * Changes the shared list, so it must run on the UI thread; showDoctors' posted runnable
         * is the only caller.
         */
        public void addDoctors(List<Doctor> appendDoctors) {
            doctors.addAll(appendDoctors);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return doctors.size();
        }

        @Override
        public Object getItem(int i) {
            return doctors.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the server's "id" value, widened from int to long.
            return doctors.get(i).doctorId;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Doctor doctor = doctors.get(i);
            // A row is inflated and its views looked up only when no recycled view is given; a
            // recycled row reuses the holder stored in its tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_doctor_list, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.rankView = (TextView) convertView.findViewById(R.id.tv_rank);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content_desc);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every field is set on each call, so a recycled row never keeps the previous doctor's
            // text.
            viewHolder.nameView.setText(doctor.name);
            viewHolder.rankView.setText(doctor.rank);
            viewHolder.contentView.setText(doctor.intro);

            ImageLoader.display(doctor.photo, viewHolder.iconView, displayOptions);
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView rankView;
            TextView contentView;
            ImageView iconView;

        }
    }

    static class Doctor {
        @SerializedName("id")
        public int doctorId;

        @SerializedName("bsDoctorName")
        public String name;

        @SerializedName("bsDoctorRank")
        public String rank;

        @SerializedName("bsDoctorIntro")
        public String intro;

        @SerializedName("bsDoctorPhoto")
        public String photo;

        @SerializedName("bsDoctorSex")
        public String sex;

        @SerializedName("bsDoctorSpecialty")
        public String specialty;

        @SerializedName("bsHospitalId")
        public String hospitalId;

        @SerializedName("bsDepartId")
        public String departId;

        @SerializedName("bsDoctorId")
        public String doctorCode;

        @SerializedName("bsIsExpert")
        public String isExpert;

    }
}
