/*
 * Offers four ways to look up a patient's reports at one hospital: barcode scan, phone number, ID
 * card and medical card. On creation it reads the hospital row for the hospital_id extra, disables
 * each option whose flag in that row is "0", and requests the hospital's department list, whose
 * names are shown as tags once the HTTP callback succeeds. Each lookup option starts
 * ObtainRecordActivity for a result; when that returns RESULT_OK, this screen also returns
 * RESULT_OK and finishes. Scanning first asks for the camera permission; onPermissionGranted then
 * opens CaptureActivity, and its result is routed by its CODE_TYPE.
 */
package com.jalvirix.ui.activity.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Hospital;
import com.jalvirix.ui.adapter.DepartmentTagAdapter;
import com.jalvirix.ui.activity.records.ObtainRecordActivity;
import com.jalvirix.ui.activity.records.ObtainRecordResultActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.TagLayout;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询检验报告入口
 */
public class QueryTypeActivity extends BaseActivity implements View.OnClickListener,
        HttpHelper.HttpCallback {
    /**
     * Request codes that let onActivityResult tell a returning scanner (100) from a returning
     * record screen (101).
     */
    protected static final int REQUEST_CODE_SCAN = 100;
    protected static final int REQUEST_CODE_RESULT = 101;
    private static final String TAG = "QueryTypeActivity";

    private static final String REQUEST_PATH = ApiUrls.getDeptByHospitalIdUrl;
    private Call departmentRequest;
    private DepartmentTagAdapter departmentAdapter;
    /**
     * Collects department names across responses; showDepartments appends to it and builds a new
     * adapter each time.
     */
    private List<String> departments;

    public QueryTypeActivity() {
        this.departments = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_type);
        CommonUtils.bindBackButton(this);
        bindClickListeners();

        // The skip button shows only when the caller passed from=AddPersonActivity; tapping it
        // returns RESULT_OK without any lookup.
        showSkipButton();
        applyHospitalSettings();
        requestDepartments();
    }


    private void bindClickListeners() {
        findViewById(R.id.layout_scan).setOnClickListener(this);
        findViewById(R.id.layout_search).setOnClickListener(this);
        findViewById(R.id.layout_medical).setOnClickListener(this);
        findViewById(R.id.layout_sfz).setOnClickListener(this);
    }

    private String getFromExtra(){
       return getIntent().getStringExtra("from");
    }

    private void showSkipButton() {
        String from = getFromExtra();
        if(from != null && from.equals("AddPersonActivity")){
            TextView tv_skip = (TextView) findViewById(R.id.tv_skip);
            tv_skip.setOnClickListener(this);
            tv_skip.setVisibility(View.VISIBLE);
        }
    }

    private void applyHospitalSupport(Hospital hospital) {
        // Each flag is compared with "0" only, so null or any other value leaves the option
        // enabled. A disabled option has both its content group and its outer group run through
        // disableLayout, and the outer group is disabled as well.
        if ("0".equals(hospital.isbarcode)) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_scan);
            ViewGroup layout_content = (ViewGroup) layout.findViewById(R.id.layout_scan_content);
            disableLayout(layout_content);
            layout.setEnabled(false);
            disableLayout(layout);
        }
        if ("0".equals(hospital.ismedicalcard)) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_medical);
            ViewGroup layout_content = (ViewGroup) layout.findViewById(R.id.layout_medical_content);
            disableLayout(layout_content);
            layout.setEnabled(false);
            disableLayout(layout);
        }
        if ("0".equals(hospital.isMobile)) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_search);
            ViewGroup layout_content = (ViewGroup) layout.findViewById(R.id.layout_search_content);
            disableLayout(layout_content);
            layout.setEnabled(false);
            disableLayout(layout);
        }

        if ("0".equals(hospital.isidcard)) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_sfz);
            ViewGroup layout_content = (ViewGroup) layout.findViewById(R.id.layout_sfz_content);
            disableLayout(layout_content);
            layout.setEnabled(false);
            disableLayout(layout);
        }
    }

    /**
     * Disables each direct child, swaps the img_indicator image for the tv_indicator text, then
     * disables every child of layout_content. The layout must contain views with all three ids, or
     * the calls on those lookups fail. The indicator swap and the inner loop repeat for each child
     * but give the same result each time.
     */
    private void disableLayout(ViewGroup layout) {
        int length = layout.getChildCount();
        for (int i = 0; i < length; i++) {
            layout.getChildAt(i).setEnabled(false);
            layout.findViewById(R.id.img_indicator).setVisibility(View.GONE);
            layout.findViewById(R.id.tv_indicator).setVisibility(View.VISIBLE);

            ViewGroup layout2 =  (ViewGroup) layout.findViewById(R.id.layout_content);
            for (int m = 0; m < layout2.getChildCount(); m++) {
                layout2.getChildAt(m).setEnabled(false);
            }
        }
    }

    private void applyHospitalSettings() {
        Hospital hos = getHospital();
        applyHospitalSupport(hos);
    }

    private Hospital getHospital(){
        // A missing extra gives 0. The id is quoted into a hid filter, so 12 becomes hid='12'.
        // This is called both here and when building the department request, and each call runs
        // its own lookup.
        int hospitalId = getIntent().getIntExtra("hospital_id", 0);
        String selection = "hid='" + hospitalId + "'";
        return HospitalDao.findHospital(this, selection, null, false);
    }


    /** 调用后台加载科室接口 */
    private void requestDepartments() {
        // The loading dialog is dismissed in both onResponse and onFailure. The request uses this
        // activity as its callback, and the returned Call is kept so onDestroy can cancel it.
        showLoadingDialog(this);
        RegistrationApi2 sRegistrationApi = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
        departmentRequest = sRegistrationApi.requestHospitalUrl(this, REQUEST_PATH,
                "" + getHospital().hid, this);
    }

    private void cancelRequest() {
        if (departmentRequest != null && !departmentRequest.isCanceled()) {
            departmentRequest.cancel();
        }
    }

    private void showDepartments(final List<String> departmentNames) {
        // Posted to mainHandler because the HTTP callback may run off the UI thread and views must be
        // touched on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Appends to the shared field, so a second response would add its names after the
                // first.
                departments.addAll(departmentNames);
                departmentAdapter = new DepartmentTagAdapter(QueryTypeActivity.this, departments,
                        R.layout.item_department, android.R.id.text1);
                TagLayout tagLayout = (TagLayout) findViewById(R.id.container);
                tagLayout.setAdapter(departmentAdapter);
                LogManager.logDebug(TAG, " displaySupportDepartments ");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending department request when the screen is destroyed; a call that is
        // already cancelled is left alone.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.layout_scan:
                LogManager.logDebug(TAG, "start scan activity");
                // Scanning waits for the camera permission; onPermissionGranted then opens the
                // scanner.
                requestPermissionIfNeeded(Manifest.permission.CAMERA);
                break;
            case R.id.layout_search:
                LogManager.logDebug(TAG, "start search activity");
                startRecordActivity(ObtainRecordActivity.class, REQUEST_CODE_RESULT,
                        getString(R.string.report_phone_scan), "", "");
                break;
            case R.id.layout_sfz:
                LogManager.logDebug(TAG, "start search activity");
                startRecordActivity(ObtainRecordActivity.class, REQUEST_CODE_RESULT,
                        getString(R.string.report_sfz_card), "", "");
                break;
            case R.id.layout_medical:
                // Unlike the other options, this one sends the hospital id as text in the extra
                // field and uses -1 when the id is missing; for example, 12 becomes "12".
                int hospitalId = getIntent().getIntExtra("hospital_id", -1);

                startRecordActivity(ObtainRecordActivity.class, REQUEST_CODE_RESULT,
                        getString(R.string.report_medical_card), "" + hospitalId, "");
                break;
            case R.id.tv_skip:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the caller's from extra and the hospital id under hid (0 if missing), so the record
     * screen knows where the flow began. SINGLE_TOP reuses an instance already on top instead of
     * stacking a second one.
     */
    protected void startRecordActivity(Class intentClass, int requestCode, String label,
                                       String code, String codeType) {
        Intent intent = new Intent(this, intentClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", code);
        intent.putExtra("code_type", codeType);
        intent.putExtra("from",getFromExtra());
        intent.putExtra("hid", getIntent().getIntExtra("hospital_id", 0));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Posts the status to CallbackDispatcher on the main handler after 800 ms, so the dispatch
     * comes after whatever the caller does next, such as starting the result screen.
     */
    protected void reportDelayed(final int type, final String result) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchStatusChanged(type, result);
            }
        }, 800);
    }

    /**
     * Same as startRecordActivity, except that from is fixed to this class's name and no hospital
     * id is added.
     */
    protected void startScanRecordActivity(Class intentClass, int requestCode, String label,
                                           String code, String codeType) {
        Intent intent = new Intent(this, intentClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", code);
        intent.putExtra("code_type", codeType);
        intent.putExtra("from", "QueryTypeActivity");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful record lookup ends this screen too, returning RESULT_OK to whatever started
        // it.
        if (requestCode == REQUEST_CODE_RESULT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            String scanType = data.getStringExtra("CODE_TYPE");
            // The scanner's CODE_TYPE picks the route. "1" sends the scanned text to
            // ObtainRecordActivity as the extra. "2" reports it through reportDelayed with type 5
            // and opens ObtainRecordResultActivity without waiting for a result. Other types do
            // nothing.
            switch (scanType) {
                case "1":
                    startScanRecordActivity(ObtainRecordActivity.class, REQUEST_CODE_RESULT,
                            getString(R.string.report_scan), result, scanType);
                    break;
                case "2":
                    reportDelayed(5, result);
                    Intent wapIntent = new Intent(this, ObtainRecordResultActivity.class);
                    wapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(wapIntent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        Intent scanIntent = new Intent(this, CaptureActivity.class);
        scanIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(scanIntent, REQUEST_CODE_SCAN);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A failure only dismisses the dialog and logs, so the tag area stays empty.
        dismissLoadingDialog();
        LogManager.logError(TAG, "error");
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body is read once into result, since an OkHttp response body can be consumed only
        // one time; both the success check and the parsing use this string.
        String result = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + result);
        // Departments are shown only when the HTTP status is successful and JsonParseUtil accepts
        // the payload's status, and only each department's name is kept. This callback may run off
        // the UI thread, which showDepartments handles by posting to mainHandler.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            ArrayList<Department> list = GsonHelper.parseDepartments(result);
            List<String> s = new ArrayList<String>();
            for (Department item: list){
                s.add(item.name);
            }
            showDepartments(s);
        }
    }
}
