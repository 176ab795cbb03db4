/*
 * Lets the user change the person, hospital, department, report type and check date of an existing
 * medical report, then sends the changes to the server. onCreate binds the views and reads the
 * report's current values from the launching Intent. It then collects the local attachment ids
 * stored under that report id and fills the form from local tables. Each field row opens a picker
 * screen whose answer comes back through onActivityResult by request code, and the date row opens
 * a dialog that calls onDateSet. Pressing complete stores the form in a per-user cache row, maps
 * the shown type name back to its id and submits; a successful reply removes local rows tied to
 * the first attachment, clears the user's cached rows for all attachment ids, and finishes with
 * RESULT_OK.
 */
package com.jalvirix.ui.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.CacheInfoDao;
import com.jalvirix.db.HealthyDocExceptionReportDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.ReportCategoryDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.CacheInfo;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own click listener for every field row and both buttons, and as the date dialog's
 * listener, so all input arrives through onClick, onDateSet and onActivityResult.
 */
public class MedicalInfoActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private TextView hospitalView, departmentView, reportTypeView, clinicDateView, personView, completeView;

    private Button cancelButton;

    /**
     * Starts as an empty array rather than null, so the length check after a successful submit
     * simply skips cleanup when the report has no local attachments; loadAttachments replaces it
     * only when at least one row is found.
     */
    private String[] attachmentIds = new String[0];

    private FamilyMember family;

    /**
     * Held as CharSequence because the picker screens return them through getCharSequenceExtra;
     * both are turned into strings with toString on submit, so each must be non-null by then,
     * either from the Intent or from a pick.
     */
    private CharSequence hospitalName, departmentName;

    private String checkTime;

    private int familyId;

    private static final String TAG = "MedicalInfoActivity";

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * picker answered, so they must stay distinct.
     */
    private static final int REQUEST_PERSON = 0X0004, REQUEST_HOSPITAL = 0X0002, REQUEST_DEPARTMENT = 0X003,
            REQUEST_REPORT_TYPE = 0X0006;

    private LinearLayout reportTypeLayout;

    /**
     * hospitalCode stays empty unless a hospital is picked on this screen and found with a code in
     * the local hospital table, so a submit without a new pick sends an empty code. reportTypeId
     * starts from the Intent and is replaced on submit when the shown type name matches a local
     * category.
     */
    private String hospitalCode = "", personName, reportId, reportTypeId, reportTypeName = "";

    private Call task;

    /**
     * Resolved once per activity instance with ApiType.NONE and used only for the report submit.
     */
    private HospitalApi apiService = new BaseApi<HospitalApi>().resolveApi(ApiType.NONE);

    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_info);
        // Views are bound before readIntent, which writes the check time into clinicDateView;
        // fillViews comes last because it reads the familyId, names and reportTypeId that
        // readIntent sets.
        initViews();
        readIntent();// 读取Intent数据
        loadAttachments();
        fillViews();
    }

    public void initViews() {
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        completeView = (TextView) findViewById(R.id.tv_complete);
        clinicDateView = (TextView) findViewById(R.id.clinic_date_edit);
        hospitalView = (TextView) findViewById(R.id.tv_auto);
        personView = (TextView) findViewById(R.id.upload_edit_person);
        departmentView = (TextView) findViewById(R.id.upload_edit_keshi);
        reportTypeLayout = (LinearLayout) findViewById(R.id.layout_reportType);
        reportTypeView = (TextView) findViewById(R.id.reportType_tv);

        findViewById(R.id.layout_person2).setOnClickListener(this);
        findViewById(R.id.layout_hospital2).setOnClickListener(this);
        findViewById(R.id.layout_keshi2).setOnClickListener(this);
        findViewById(R.id.layout_date2).setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        completeView.setOnClickListener(this);
        reportTypeLayout.setOnClickListener(this);
    }

    /**
     * Copies the report's current values from Intent extras into fields. The familyId extra
     * arrives as a string and must hold a decimal integer, since Integer.parseInt throws when it
     * is missing or malformed.
     */
    private void readIntent() {

        Intent intent = getIntent();
        reportId = intent.getStringExtra("reportId");
        familyId = Integer.parseInt(intent.getStringExtra("familyId"));
        hospitalName = intent.getStringExtra("checkhospitalname");
        departmentName = intent.getStringExtra("departmentname");
        checkTime = intent.getStringExtra("checkTime");
        reportTypeId = intent.getStringExtra("reportType");
        clinicDateView.setText(checkTime);
    }

    /**
     * Collects the mid of each attachment row whose reportId equals this report's id, in the order
     * the helper returns them; with no rows, attachmentIds keeps its empty array.
     */
    private void loadAttachments() {

        List<MedicalRecordAttach> attachs = MedicalRecordAttachDbHelper.findList(this,
                "reportId= " + sqlLiteral(reportId), null, false);

        if (attachs != null && attachs.size() > 0) {
            attachmentIds = new String[attachs.size()];
            for (int i = 0; i < attachs.size(); i++) {
                attachmentIds[i] = attachs.get(i).mid;
            }
        }
    }

    /**
     * Turns any value into a quoted SQL string literal: String.valueOf, then sqlEscapeString,
     * which wraps the text in single quotes and doubles inner quotes, so it's becomes 'it''s' and
     * a null value becomes 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @SuppressLint("SimpleDateFormat")
    private void setCurrentDate() {
        Calendar curDate = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat smd = new SimpleDateFormat("yyyy-MM-dd");
        checkTime = smd.format(curDate.getTime());
        clinicDateView.setText(checkTime);
    }

    /**
     * The person name comes from the cached family member with this familyid; if there is none,
     * the name is blank and family stays null. The report type name comes from the local category
     * whose rid equals reportTypeId, and the view is left unchanged when no category matches.
     */
    private void fillViews() {
        CacheInfo mCacheinfo = queryCacheInfo();
        familyId = familyId != -1 ? familyId : -1;
        FamilyMember member = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
        String personame;
        if (member != null) {
            family = member;
            personame = member.name;
        } else {
            personame = "";
        }
        personView.setText(personame);// 病人名字的显示
        hospitalView.setText(hospitalName);
        departmentView.setText(departmentName);
        ReportCategory mReportCategory = ReportCategoryDao.findOne(this, "rid=" + sqlLiteral(reportTypeId), null, false);
        if (mReportCategory != null) {
            reportTypeName = mReportCategory.name;
            reportTypeView.setText(mReportCategory.name);
        }
    }

    /**
     * Finds the cache row for the active user under the medical-info subjection string; an active
     * user must exist, since its uid is read without a null check.
     */
    private CacheInfo queryCacheInfo() {
        String uid = StatefulEntityDao.findOneActive(this).uid;
        String subjection = getString(R.string.str_medical_info);
        CacheInfo info = CacheInfoDao.findCacheInfo(this,
                "uid=" + uid + " AND subjection='" + subjection + "'", null, false);
        return info;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            // The loading dialog opened here is closed only in the submit callbacks. The form is
            // cached first. The shown type name is then mapped back to its rid, because the type
            // picker returns only a name; if no category has that name, the id from the Intent is
            // kept.
            case R.id.tv_complete:
                showLoadingDialog(this);
                saveCacheInfo();
                ReportCategory category = ReportCategoryDao.findOne(this,
                        "name=" + sqlLiteral(reportTypeView.getText().toString()), null, false);
                if (category != null) {
                    reportTypeId = "" + category.rid;
                }
                LogManager.logDebug(TAG, "--mriid--:" + reportId + "---familyId--:" + familyId + "--hospitalcode--:"
                        + hospitalCode + "--hospital_name.toString()--:" + hospitalName.toString()
                        + "--department_name.toString()--:" + departmentName.toString() + "--checktime--:" + checkTime
                        + "----mReportTypeName(1,2，3,4,5,6)----" + reportTypeId);// hospitalCode，是医院编码

                // Sends the current field values together with every local attachment id of this
                // report.
                submitModifiedReport(attachmentIds, familyId, hospitalCode, hospitalName.toString(),
                        departmentName.toString(), checkTime, "" + reportTypeId);
                break;
            case R.id.layout_reportType:
                // The current type name goes to the picker as its "extra" value.
                startPickActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, reportTypeName);
                break;
            case R.id.layout_date2:
                showDatePicker();
                break;
            case R.id.layout_person2:
                // personName is null until a patient has been picked once; after that, the
                // position the chooser returned is sent back on the next open.
                startChoosePatientActivity(REQUEST_PERSON, personName);
                break;
            case R.id.layout_hospital2:
                startPickActivity(AutoPickActivity.class, REQUEST_HOSPITAL, getString(R.string.pick_hospital));
                break;
            case R.id.layout_keshi2:
                startPickActivity(AutoPickActivity.class, REQUEST_DEPARTMENT, getString(R.string.pick_department));
                break;
            default:
                break;
        }
    }

    /**
     * Finds the attachment row with the given mid and deletes every medical record row that shares
     * its check time, hospital name, department, report type and upload type, with rid equal to
     * the attachment's raid. Nothing is deleted if no attachment row has that mid.
     */
    private void deleteCachedAttachment(String mraId) {
        MedicalRecordAttach attach = MedicalRecordAttachDbHelper.find(this, "mid=" + sqlLiteral(mraId), null, false);
        if (attach != null) {
            // 删除医疗档案表里面已经提交的
            String del_query_condition = "checktime=" + sqlLiteral(attach.checkTime) + " AND checkhospitalname="
                    + sqlLiteral(attach.checkhospitalname) + " AND departmentname=" + sqlLiteral(attach.departmentname)
                    + " AND rid=" + sqlLiteral(attach.raid) + " AND type=" + sqlLiteral(attach.reportType)
                    + " AND uploadType=" + sqlLiteral(attach.uploadType);
            MedicalRecordDbHelper.deleteWhere(this, del_query_condition);
        }
    }

    /**
     * Deletes every attachment row sharing the given attachment's check time, hospital,
     * department, raid and reportId, which includes that row itself. It must run after
     * deleteCachedAttachment, because that method looks up the same row and would find nothing
     * once it is gone.
     */
    private void deleteAttachmentRecord(String mraId) {
        MedicalRecordAttach attach = MedicalRecordAttachDbHelper.find(this, "mid=" + sqlLiteral(mraId), null, false);

        if (attach != null) {
            // 删除医疗档案
            // 先查询attachment表里面这一条的其他属性
            String attachquery_condition = "checktime=" + sqlLiteral(attach.checkTime) + " AND checkhospitalname="
                    + sqlLiteral(attach.checkhospitalname) + " AND departmentname=" + sqlLiteral(attach.departmentname)
                    + " AND raid=" + sqlLiteral(attach.raid) + " AND reportId=" + sqlLiteral(attach.reportId);
            MedicalRecordAttachDbHelper.deleteWhere(this, attachquery_condition);
        }
    }

    /**
     * Deletes the cached report rows of the user in state 0 whose mraid is any of the given ids.
     * For ids a, b, c the condition is uid=U AND (mraid='a' OR mraid='b' OR mraid='c'); with one
     * id, no parentheses are written. The parentheses keep all OR terms under the uid test, since
     * AND binds tighter than OR. The array must not be empty, or the condition would end in AND
     * with nothing after it; the caller checks the length first.
     */
    private void clearCachedAttachments(String[] attachmentIds) {
        // 删除attachment本地保存
        UserAccount user = StatefulEntityDao.findOne(this, "state=0", null, false);
        StringBuilder builder = new StringBuilder();
        builder.append("uid=").append(user.uid).append(" AND ");
        for (int i = 0; i < attachmentIds.length; i++) {
            if (attachmentIds.length == 1) {
                builder.append("mraid=").append(sqlLiteral(attachmentIds[i]));
            } else if (i == 0) {
                builder.append("(");
                builder.append("mraid=").append(sqlLiteral(attachmentIds[i]));
            } else if (i == attachmentIds.length - 1) {
                builder.append(" OR ").append("mraid=").append(sqlLiteral(attachmentIds[i]));
                builder.append(")");
            } else {
                builder.append(" OR ").append("mraid=").append(sqlLiteral(attachmentIds[i]));
            }
        }
        HealthyDocExceptionReportDao.deleteHealthyDocReportWhere(this, builder.toString());
    }

    /**
     * Starts the submit and keeps the call in task. Both callbacks close the loading dialog; a
     * network failure only logs, leaving the form open for another try.
     */
    private void submitModifiedReport(final String[] attachmentIds, int familyId, String hospitalcode,
            String hos_name, String department_name, String checkTime, String type) {
        task = apiService.submitReport(this, attachmentIds, familyId, hospitalcode, hos_name, department_name,
                checkTime, type, new HttpHelper.HttpCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogManager.logDebug(TAG, "-----------------修改病历信息失败-----");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        dismissLoadingDialog();

                        // The body can be read only once, so it is kept in result for logging, the
                        // status check and the offline check.
                        String result = response.body().string();

                        LogManager.logVerbose(TAG, "----修改病历信息返回--- " + result);

                        // Success needs both an HTTP success code and an OK status in the JSON
                        // body.
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {

                            ToastUtils.showToastText(MedicalInfoActivity.this, "修改病历信息成功", Toast.LENGTH_LONG);

                            // Cleanup uses the first attachment's attributes to find the related
                            // medical record and attachment rows, then clears cached rows for
                            // every id; with no attachments, nothing local is touched.
                            if (attachmentIds.length > 0) {
                                deleteCachedAttachment(attachmentIds[0]);

                                deleteAttachmentRecord(attachmentIds[0]);

                                clearCachedAttachments(attachmentIds);
                            }

                            // Listeners are told the detail item changed before this screen
                            // closes, and RESULT_OK tells the caller the edit went through.
                            CallbackDispatcher.getInstance().dispatchDetailItemChange(false, true);

                            setResult(Activity.RESULT_OK);
                            finish();

                        } else if (!showOfflineDialogIfNeeded(result)) {
                            // The failure toast appears only when showOfflineDialogIfNeeded did
                            // not already handle the reply.
                            showToastStr(MedicalInfoActivity.this, "修改失败。", true);
                        }
                    }
                });
    }

    /** 显示时间选择器，可设定最早时间和最晚时间 */
    private void showDatePicker() {
        // The dialog opens on today's date in the default time zone and offers years from 1900
        // through the current year.
        Calendar calendar_start, calendar_end;
        calendar_start = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar_start.get(Calendar.YEAR);
        DatePickerDialog pickerDialog = DatePickerDialog.newInstance(this, year, calendar_start.get(Calendar.MONTH),
                calendar_start.get(Calendar.DAY_OF_MONTH));
        pickerDialog.b(calendar_start);
        pickerDialog.setYearRange(1900, year);
        FragmentManager fm = getFragmentManager();
        // Shown through VdsAgent under the tag datePicker; the chosen date comes back through
        // onDateSet because this activity is the listener.
        VdsAgent.showDialogFragment(pickerDialog, fm, "datePicker");
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
        // month is zero-based, as Calendar.set expects, so month 0 is written as 01 by the
        // yyyy-MM-dd pattern; the current time of day kept by getInstance is dropped by that
        // pattern. The new checkTime is what the next submit sends.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat smd = new SimpleDateFormat("yyyy-MM-dd");
        checkTime = smd.format(calendar.getTime());
        clinicDateView.setText(checkTime);
    }

    /**
     * Opens a picker for a result with SINGLE_TOP, so an instance already on top of the stack is
     * reused instead of stacked again; the hint travels under the extra key.
     */
    private void startPickActivity(Class clazz, int requestCode, CharSequence hint) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", hint);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Works like startPickActivity but always opens the patient chooser, with the hint under
     * extra_position.
     */
    private void startChoosePatientActivity(int requestCode, CharSequence hint) {
        Class clazz = ChoosePatientActivity.class;
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_position", hint);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picked hospital name is matched against the local hospital table to get the code
        // sent on submit; an unknown name or an empty code leaves hospitalCode empty. data must
        // not be null in this branch or the department branch, since both read it without a check.
        if (requestCode == REQUEST_HOSPITAL && resultCode == RESULT_OK) {
            hospitalName = data.getCharSequenceExtra("result");
            hospitalView.setText(hospitalName);
            Hospital hospital = HospitalDao.findHospital(this, "name=" + sqlLiteral(hospitalName), null, false);
            // 根据医院名称查医院实体，在根据医院实体中的医院编码设置hospitalCode传给后台
            if (hospital == null || TextUtils.isEmpty(hospital.code)) {
                hospitalCode = "";
            } else if (hospital != null) {
                LogManager.logDebug(TAG, "------医院编码不为空--hospital.code---" + hospital.code);
                hospitalCode = hospital.code;
            }
        } else if (requestCode == REQUEST_DEPARTMENT && resultCode == RESULT_OK) {
            departmentName = data.getCharSequenceExtra("result");
            departmentView.setText(departmentName);
        } else if (requestCode == REQUEST_PERSON && resultCode == RESULT_OK) {
            if (data != null) {
                // familyId falls back to -1 when the fid extra is absent. The name then comes from
                // the cached member with that id, which must exist, since family.name is read
                // without a check. The returned position is kept as the hint for the next open.
                familyId = data.getIntExtra("fid", -1);
                LogManager.logDebug(TAG, "-------------familyId---" + familyId);
                family = CacheEntityDao.findCacheEntity(this, "familyid=" + familyId, null, false);
                personView.setText(family.name);// 设置当前病人的名字
                personName = data.getStringExtra("position");
            }
        } else if (requestCode == REQUEST_REPORT_TYPE && resultCode == RESULT_OK) {
            if (data != null) {
                // Only the type name is kept here; its id is looked up by name when complete is
                // pressed.
                reportTypeName = data.getStringExtra("reporttype");
                isFirst = data.getBooleanExtra("isfirst", true);
                reportTypeView.setText(reportTypeName);
            }
        }
        // super runs after this screen's fields have been updated.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inserts or updates the one cache row keyed by the active user's uid and the medical-info
     * subjection, storing the texts shown in the hospital, department and report type views.
     * personId is written only when a family member is known, so an existing row otherwise keeps
     * its earlier personId.
     */
    private void saveCacheInfo() {
        boolean isAdd = false;
        String subjection = getString(R.string.str_medical_info);
        String findCacheCondition = "uid='" + StatefulEntityDao.findOneActive(this).uid + "' AND subjection='"
                + subjection + "'";
        CacheInfo cacheInfo = CacheInfoDao.findCacheInfo(this, findCacheCondition, null, false);
        if (cacheInfo == null) {
            cacheInfo = new CacheInfo();
            isAdd = true;
        }
        cacheInfo.uid = StatefulEntityDao.findOneActive(this).uid;
        cacheInfo.subjection = subjection;
        cacheInfo.hospitalName = hospitalView.getText().toString();
        if (family != null) {
            cacheInfo.personId = "" + family.familyId;
        }
        cacheInfo.department = departmentView.getText().toString();
        cacheInfo.reportType = reportTypeView.getText().toString();// 上传报告的时候选择的类型
        if (isAdd)
            CacheInfoDao.saveCacheInfo(this, cacheInfo);
        else {
            CacheInfoDao.updateCacheInfo(this, cacheInfo);
        }
    }
}
