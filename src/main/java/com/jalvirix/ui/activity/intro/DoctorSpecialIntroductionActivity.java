/*
 * Lists the departments of the currently selected hospital that have at least one doctor, showing
 * each department's name and a row of doctor photos and names, and opens a doctor list screen when
 * a department is tapped. onCreate checks for a selected hospital, builds the views and starts one
 * request, keyed by requestTag so any earlier one is cancelled first. The HTTP callback parses the
 * JSON with Gson into Department objects carrying Doctor lists and drops departments without
 * doctors. It then hands the result to showDepartments, which posts the UI change through handler.
 * The adapter shares the activity's departments list, so appending through the adapter is what the
 * list view displays; on a failed response the default layout and emptyMessage are shown instead.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorSpecialIntroductionActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {

    private static final String TAG = "DoctorSpecialIntroductionActivity";

    /**
     * Pull-to-refresh is left in DISABLED mode by initViews and by showDepartments, so the refresh
     * callbacks fire only if the mode is changed elsewhere.
     */
    private PullToRefreshListView refreshListView;
    private RelativeLayout defaultLayout;
    private TextView defaultTextView;
    private DepartmentAdapter adapter;
    /**
     * 科室列表
     */
    private List<Department> departments = new ArrayList<>();
    private final static int PAGE_SIZE = 5;
    /**
     * One-based page counter, raised on pull-up and lowered again by onFailure, but never below 1.
     */
    private int pageNo = 1;

    /**
     * Key under which the in-flight call is stored, so a new request can cancel the previous one.
     */
    private static final String requestTag = ApiUrls.queryRegDeptAndDoctorsUrl;

    /**
     * Text for the default layout when no departments are shown; it starts as the bracketed "not
     * open" string and is replaced after an unsuccessful response.
     */
    private String emptyMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a selected hospital there is no hospital id to query, so the screen closes
        // before inflating anything.
        if (!checkHospitalSelected()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_doctor_intro);
        initViews();
        // The loading dialog is dismissed by both callbacks of requestHospitalDepartments.
        showLoadingDialog(this);
        requestHospitalDepartments();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.doctor_introduction));
        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        ListView listView = refreshListView.getRefreshableView();
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        adapter = new DepartmentAdapter(this, departments);
        listView.setAdapter(adapter);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        defaultLayout = (RelativeLayout) findViewById(R.id.default_layout);
        defaultTextView = (TextView) findViewById(R.id.default_tv);
        // Example: if not_open is "Not open", the default text becomes "(Not open)".
        emptyMessage = "(" + getResources().getString(R.string.not_open) + ")";
        defaultTextView.setText(emptyMessage);
    }

    private void requestHospitalDepartments() {
        // Cancelling first, then registering the new call under the same tag, keeps at most one
        // department request tracked for this screen.
        cancelRequest(requestTag);
        String hospitalId = HospitalHolder.getInstance().hospital.pkregHospitalId;
        Call tag = ((HospitalApi) new BaseApi().resolveApi(BaseApi.ApiType.NONE))
                .getHospitalDepartments(
                        this, hospitalId, new HttpHelper.HttpCallback() {
                            @Override
                            public void onFailure(Call call, IOException exception) {
                                dismissLoadingDialog();
                                LogManager.logDebug(TAG, " onFailure : " + call.request().url().toString() + " msg : " + exception.getCause());
                                // Undoes the increment from onPullUpToRefresh so a retry asks for
                                // the same page; the initial request at pageNo 1 leaves it
                                // unchanged.
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String result = response.body().string();
                                LogManager.logDebug(TAG, " onResponse : " + result);
                                dismissLoadingDialog();
                                if (DoctorSpecialIntroductionActivity.this == null) {
                                    return;
                                }
                                // A non-2xx HTTP code and a body whose status JsonParseUtil
                                // rejects are handled alike.
                                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(result)) {
                                    // When showOfflineDialogIfNeeded reports it handled the
                                    // result, no toast or empty view is shown here.
                                    if (!showOfflineDialogIfNeeded(result)) {
                                        List<Department> list = null;
                                        JSONObject jsonObj = JsonParseUtil.parseJsonObject(result);
                                        String failureMsg = "";
                                        if (jsonObj != null) {
                                            // The server's "msg" text, if any, is shown as a
                                            // toast; an unparsable body leaves failureMsg empty
                                            // and skips the toast.
                                            failureMsg = jsonObj.optString("msg");
                                        }
                                        if (!TextUtils.isEmpty(failureMsg)) {
                                            showToastStr(DoctorSpecialIntroductionActivity.this, failureMsg, true);
                                        }
                                        response.code();
                                        // A null list always takes the empty branch of
                                        // showDepartments, making the default layout visible.
                                        showDepartments(list);
                                        emptyMessage = "系统处理中";
                                    }
                                } else {
                                    List<Department> list = parseDepartmentsWithDoctors(result);
                                    showDepartments(list);
                                }
                            }
                        }
                );
        putRequest(requestTag, tag);
    }

    /**
     * Callbacks may arrive off the UI thread, so every view change is posted through handler. A
     * non-empty list is appended to the adapter and hides the default layout; null or empty shows
     * the default layout with the current emptyMessage and leaves existing rows as they are.
     */
    private void showDepartments(final List<Department> departments) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (departments != null && departments.size() > 0) {
                    if (refreshListView != null) {
                        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        refreshListView.onRefreshComplete();
                    }
                    adapter.addDepartments(departments);
                    defaultLayout.setVisibility(View.GONE);
                } else {
                    defaultLayout.setVisibility(View.VISIBLE);
                    defaultTextView.setText(emptyMessage);
                }
            }
        });
    }

    /**
     * 解析数据中的科室和医生信息，并去掉没有医生的科室
     */
    private List<Department> parseDepartmentsWithDoctors(String data) {
        List<Department> list = null;
        List<Doctor> doctors = null;

        JSONObject json = JsonParseUtil.parseJsonObject(data);
        // When Gson yields null for the "data" text, an empty list is returned below instead of
        // null.
        list = parseDepartmentList(json.optString("data"));
        JSONArray dataArr = json.optJSONArray("data");
        if (list == null) {
            list = new ArrayList<>();
        } else {
            List<Integer> needRemove = new ArrayList<>();
            for (int i = 0; i < dataArr.length(); i++) {
                // The key "bsDocotrlist" is matched exactly as the server sends it; a missing key
                // yields an empty doctor list, which marks the department for removal.
                doctors = parseDoctorList(dataArr.optJSONObject(i).optString("bsDocotrlist"));
                LogManager.logDebug(TAG, i + " parse : name - " + list.get(i).name + " ------- " + doctors.size());
                list.get(i).doctors = doctors;
                if (doctors.isEmpty()) {
                    needRemove.add(i);
                }
            }
            // Removal runs from the highest index down so earlier removals do not shift indices
            // still pending: with needRemove [1, 3] on five departments, index 3 goes first, then
            // 1; in the other order the old index 3 would have moved to 2.
            for (int i = needRemove.size() - 1; i >= 0; i--) {
                // intValue() selects remove(int index); passing the Integer would call
                // remove(Object) and remove nothing.
                list.remove(needRemove.get(i).intValue());
            }
        }
        return list;
    }

    private List<Department> parseDepartmentList(String data) {
        Gson g = new Gson();
        Type t = new TypeToken<ArrayList<Department>>() {
        }.getType();
        return g.fromJson(data, t);
    }

    private List<Doctor> parseDoctorList(String data) {
        Gson g = new Gson();
        Type t = new TypeToken<ArrayList<Doctor>>() {
        }.getType();
        List<Doctor> list = (List<Doctor>) g.fromJson(data, t);
        // Callers call size() and isEmpty() on the result, so a null from Gson becomes an empty
        // list.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private void openDoctorList(String departId, String departmentName) {
        Intent intent = new Intent(this, DoctorListIntroductionActivity.class);
        // SINGLE_TOP reuses the doctor list activity if it is already at the top of the task
        // rather than stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // DoctorListIntroductionActivity reads these two extras under exactly these keys.
        intent.putExtra("department_id", departId);
        intent.putExtra("department_name", departmentName);
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page number is raised before the request; onFailure lowers it back if the request
        // fails.
        pageNo++;
        requestHospitalDepartments();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the click to the GrowingIO analytics agent before the click is handled.
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The item is read from the adapter the ListView actually holds, so position is resolved
        // against that adapter.
        Department dept = (Department) parent.getAdapter().getItem(position);
        openDoctorList(dept.departId, dept.name);
    }

    static class Doctor {
        @SerializedName("id")
        public String id;
        @SerializedName("bsDepartId")
        public String departId;
        @SerializedName("bsDoctorName")
        public String name;
        @SerializedName("bsDoctorPhoto")
        public String photo;
        @SerializedName("bsDoctorSex")
        public String sex;
        @SerializedName("bsDoctorRank")
        public String rank;
        @SerializedName("bsDoctorSpecialty")
        public String specialty;
        @SerializedName("bsHospitalId")
        public String hospitalId;
        @SerializedName("bsDoctorId")
        public String doctorId;
        @SerializedName("bsIsExpert")
        public String isExpert;
        @SerializedName("bsDoctorIntro")
        public String intro;
    }

    /**
     * doctors has no JSON mapping; parseDepartmentsWithDoctors fills it after parsing, and
     * bindGroups relies on it being set.
     */
    public static class Department {
        @SerializedName("id")
        public int id;
        @SerializedName("bsDepartId")
        public String departId;
        @SerializedName("bsDepartPhoto")
        public String photo;
        @SerializedName("bsDepartName")
        public String name;

        public List<Doctor> doctors;
    }

    /**
     * Each row holds a title and a fixed set of doctor slots taken from the item layout; slots
     * beyond a department's doctor count are hidden.
     */
    class DepartmentAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private com.nostra13.universalimageloader.core.DisplayImageOptions options;

        private List<Department> departments;
        private String success = "";
        private String failure = "";

        public DepartmentAdapter(Context context, List<Department> list) {
            this.departments = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            success = context.getString(R.string.success);
            failure = context.getString(R.string.failuer);
            options = buildOptions(false);
        }

        public void addDepartments(List<Department> additions) {
            departments.addAll(additions);
            notifyDataSetChanged();
        }

        /**
         * Expects the row root to be a ViewGroup whose second child (index 1) is a ViewGroup whose
         * children are each a ViewGroup, one per doctor slot; another layout shape fails with a
         * cast or null error.
         */
        private ViewGroup[] getChildGroups(View parentGroup) {
            ViewGroup[] group = null;
            ViewGroup contentChild = (ViewGroup) ((ViewGroup) parentGroup).getChildAt(1);
            group = new ViewGroup[contentChild.getChildCount()];
            for (int i = 0; i < contentChild.getChildCount(); i++) {
                group[i] = (ViewGroup) contentChild.getChildAt(i);
            }
            return group;
        }

        private void bindGroups(ViewGroup[] groups, Department department) {
            for (int i = 0; i < groups.length; i++) {
                ViewGroup group = groups[i];
                // INVISIBLE keeps the slot's space so rows stay aligned: with three slots and two
                // doctors, slots 0 and 1 are bound and slot 2 is hidden.
                if (i >= department.doctors.size()) {
                    group.setVisibility(View.INVISIBLE);
                } else {
                    // Rows are recycled, so a slot hidden for an earlier department must be made
                    // visible again here.
                    group.setVisibility(View.VISIBLE);
                    bindDoctor(group, department.doctors.get(i));
                }
            }
        }

        private void bindDoctor(ViewGroup group, Doctor doctor) {
            // Child 0 of a slot is the photo and every later child is a TextView that receives the
            // doctor's name.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (i == 0) {
                    ImageView image = (ImageView) group.getChildAt(i);
                    // Resetting to the placeholder first stops a recycled row from showing the
                    // previous doctor's photo while the new one loads.
                    image.setImageResource(R.drawable.ic_personage);
                    ImageLoader.display(doctor.photo, image, options);
                } else {
                    TextView textView = (TextView) group.getChildAt(i);
                    textView.setText(doctor.name);
                }
            }
        }

        /**
         * A missing or failing photo URI falls back to the same personal placeholder; images are
         * cached on disk, EXIF orientation is applied, decoding is downsampled by powers of two,
         * they fade in over 100 ms and are decoded as RGB_565 for either argument.
         */
        private com.nostra13.universalimageloader.core.DisplayImageOptions buildOptions(boolean rounded) {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_personage)
                    .showImageOnFail(R.drawable.ic_personage)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100))
                    .bitmapConfig(rounded ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565);
            return builder.build();
        }

        @Override
        public int getCount() {
            return departments.size();
        }

        @Override
        public Object getItem(int position) {
            return departments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The department's int id is widened to long as the row id.
            return departments.get(position).id;
        }

        /**
         * Caches the title view and slot groups so a recycled row skips findViewById and the child
         * walk.
         */
        class ViewHolder {
            TextView titleView;
            ViewGroup[] groups;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            if (convertView == null) {
                // Inflated without a parent, so root layout parameters from the XML are not
                // applied to the row.
                view = inflater.inflate(R.layout.item_doctor_intro, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.tv_title);
                holder.groups = getChildGroups(view);
                view.setTag(holder);
            } else {
                // A recycled view always carries the holder set when it was first inflated.
                holder = (ViewHolder) view.getTag();
            }
            Department department = (Department) getItem(position);
            holder.titleView.setText(department.name);
            bindGroups(holder.groups, department);
            return view;
        }

    }
}
