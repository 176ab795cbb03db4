package com.jalvirix.ui.activity.records;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.CacheInfoDao;
import com.jalvirix.db.ReportCategoryDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.CacheInfo;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.ChooseReportTypeActivity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uploads picked photos as a medical record of a family member: the user fills in patient,
 * hospital, department, report type and date (the form MedicalInfoActivity edits later), then the
 * photos go to UploaderHelper's queue and UploadProgressActivity shows them going up.
 * Extras: "data" the photo paths, "familyId" the preset patient (-1: none), "flag" 1 when
 * MedicalActivity waits for "rid" (the patient) and "type" (the report type's tab) back.
 */
public class UpLoadMedicaRecordActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    private static final String TAG = "UpLoadMedicaRecordActivity";

    /**
     * These codes tell onActivityResult which picker answered; hospital and department both use
     * AutoPickActivity and differ only here.
     */
    private static final int REQUEST_HOSPITAL = 2, REQUEST_DEPARTMENT = 3, REQUEST_PERSON = 4,
            REQUEST_REPORT_TYPE = 6;

    private TextView hospitalView, departmentView, reportTypeView, dateView, personView;

    private ArrayList<String> imagePaths;
    private FamilyMember family;
    private String checkTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the edit form's layout; initViews relabels the complete button as upload.
        setContentView(R.layout.activity_medical_info);
        initViews();

        // A missing extra becomes an empty list, which upload() rejects with a toast.
        imagePaths = getIntent().getStringArrayListExtra("data");
        if (imagePaths == null) {
            imagePaths = new ArrayList<String>();
        }
        // -1 means no preset patient, so the last upload's patient is used if there is one.
        int familyId = getIntent().getIntExtra("familyId", -1);
        fillFromLastUpload(familyId);
        // The date defaults to today.
        setDate(Calendar.getInstance());
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_complete)).setText("上传");
        dateView = (TextView) findViewById(R.id.clinic_date_edit);
        hospitalView = (TextView) findViewById(R.id.tv_auto);
        personView = (TextView) findViewById(R.id.upload_edit_person);
        departmentView = (TextView) findViewById(R.id.upload_edit_keshi);
        reportTypeView = (TextView) findViewById(R.id.reportType_tv);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        findViewById(R.id.layout_person2).setOnClickListener(this);
        findViewById(R.id.layout_hospital2).setOnClickListener(this);
        findViewById(R.id.layout_keshi2).setOnClickListener(this);
        findViewById(R.id.layout_date2).setOnClickListener(this);
        findViewById(R.id.layout_reportType).setOnClickListener(this);
    }

    /**
     * The preset patient, or else the one of the last upload, and the last hospital, department
     * and report type, as saved under str_medical_info.
     */
    private void fillFromLastUpload(int familyId) {
        UserAccount user = StatefulEntityDao.findOneActive(this);
        // Without a logged-in user no cache row is read and the fields stay empty; both values are
        // escaped because they are concatenated into the where clause.
        CacheInfo info = user == null ? null : CacheInfoDao.findCacheInfo(this,
                "uid=" + DatabaseUtils.sqlEscapeString(user.uid) + " AND subjection="
                        + DatabaseUtils.sqlEscapeString(getString(R.string.str_medical_info)), null, false);
        // A preset patient wins over the cached one; an unparsable cached personId leaves no
        // patient.
        if (familyId == -1 && info != null && !TextUtils.isEmpty(info.personId)) {
            try {
                familyId = Integer.parseInt(info.personId);
            } catch (NumberFormatException e) {
                familyId = -1;
            }
        }
        setFamily(familyId);
        if (info != null) {
            hospitalView.setText(info.hospitalName);
            departmentView.setText(info.department);
            reportTypeView.setText(info.reportType);
        }
    }

    private void setFamily(int familyId) {
        // -1 or an unknown id gives a null family and a blank name, so upload will ask for a
        // patient.
        family = familyId == -1 ? null
                : CacheEntityDao.findCacheEntity(this, "familyid=" + familyId, null, false);
        personView.setText(family == null ? "" : family.name);
    }

    private void setDate(Calendar calendar) {
        // Example: 2020-01-02; a fixed locale keeps the digits independent of the device locale.
        checkTime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
        dateView.setText(checkTime);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                upload();
                break;
            case R.id.layout_person2:
                Intent intent = new Intent(this, ChoosePatientActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_PERSON);
                break;
            case R.id.layout_hospital2:
                startPickActivity(AutoPickActivity.class, REQUEST_HOSPITAL, getString(R.string.pick_hospital));
                break;
            case R.id.layout_keshi2:
                startPickActivity(AutoPickActivity.class, REQUEST_DEPARTMENT, getString(R.string.pick_department));
                break;
            case R.id.layout_reportType:
                startPickActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, reportTypeView.getText());
                break;
            case R.id.layout_date2:
                Calendar now = Calendar.getInstance();
                // Opens on today rather than on the date already shown.
                DatePickerDialog dialog = new DatePickerDialog(this, this, now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                // A max date of now means future check dates cannot be picked.
                dialog.getDatePicker().setMaxDate(now.getTimeInMillis());
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void startPickActivity(Class<?> cls, int requestCode, CharSequence hint) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For the report type this passes the current selection as the hint.
        intent.putExtra("extra", hint);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is already 0-based like Calendar's; the time of day stays the current
        // one.
        calendar.set(year, month, dayOfMonth);
        setDate(calendar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result leaves every field unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_HOSPITAL) {
            hospitalView.setText(data.getCharSequenceExtra("result"));
        } else if (requestCode == REQUEST_DEPARTMENT) {
            departmentView.setText(data.getCharSequenceExtra("result"));
        } else if (requestCode == REQUEST_PERSON) {
            // A result without "fid" gives -1, which clears the patient.
            setFamily(data.getIntExtra("fid", -1));
        } else if (requestCode == REQUEST_REPORT_TYPE) {
            reportTypeView.setText(data.getStringExtra("reporttype"));
        }
    }

    private void upload() {
        String hospitalName = hospitalView.getText().toString();
        String department = departmentView.getText().toString();
        String reportType = reportTypeView.getText().toString();
        UserAccount user = StatefulEntityDao.findOneActive(this);
        // The order of checks decides which prompt appears first: photos, login, patient,
        // hospital, department. Report type is optional, and the date always has a value.
        if (imagePaths.isEmpty()) {
            ToastUtils.showToastRes(this, R.string.toast_choose_upload_photo_error, Toast.LENGTH_SHORT);
            return;
        }
        if (user == null) {
            // Without an active account the login screen opens and nothing is queued.
            openLogin();
            return;
        }
        if (family == null) {
            ToastUtils.showToastText(this, "请选择就诊人", Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(hospitalName)) {
            ToastUtils.showToastText(this, "请选择医院", Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(department)) {
            ToastUtils.showToastText(this, "请选择科室", Toast.LENGTH_SHORT);
            return;
        }

        // The same fields UploaderHelper.restoreUploadQueue rebuilds after a restart, plus the
        // report type when one is chosen.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", user.uid);
        params.put("ticket", user.token);
        params.put("riid", String.valueOf(family.familyId));
        params.put("hospitalname", hospitalName);
        params.put("department", department);
        params.put("checktime", checkTime);
        // When no category name matches, "type" is left out and typeIndex stays 0; the index is
        // the category's position in findAll and goes back as the tab.
        int typeIndex = 0;
        List<ReportCategory> categories = ReportCategoryDao.findAll(this);
        for (int i = 0; categories != null && i < categories.size(); i++) {
            // Matched by the displayed name; the first match wins.
            if (categories.get(i).name.equals(reportType)) {
                params.put("type", String.valueOf(categories.get(i).rid));
                typeIndex = i;
                break;
            }
        }

        UploaderHelper uploader = UploaderHelper.getInstance();
        // Files are queued before the upload starts, using the same params.
        uploader.enqueueFiles(imagePaths, family.familyId, params, false);
        try {
            // An IOException is only logged; saving the choices, setting the result and opening
            // the progress screen still go ahead.
            uploader.uploadNext(params);
        } catch (IOException e) {
            LogManager.logError(TAG, "upload start failed: " + e.getMessage());
        }
        // Saved after queuing, so the next upload form is prefilled with these choices.
        saveLastUpload(user.uid, hospitalName, department, reportType);

        Intent result = new Intent();
        // Both values are sent as strings even though they hold numbers.
        result.putExtra("rid", String.valueOf(family.familyId));
        result.putExtra("type", String.valueOf(typeIndex));
        // Set on every successful upload whatever "flag" is, and before finish so the caller
        // receives it.
        setResult(RESULT_OK, result);

        Intent progress = new Intent(this, UploadProgressActivity.class);
        progress.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The progress screen opens before this one finishes, so the user goes straight to it.
        startActivity(progress);
        finish();
    }

    private void saveLastUpload(String uid, String hospitalName, String department, String reportType) {
        String subjection = getString(R.string.str_medical_info);
        // Same key as fillFromLastUpload, so each user keeps a single row under this subjection.
        CacheInfo info = CacheInfoDao.findCacheInfo(this, "uid=" + DatabaseUtils.sqlEscapeString(uid)
                + " AND subjection=" + DatabaseUtils.sqlEscapeString(subjection), null, false);
        // Inserts on the first upload and updates afterwards, keeping one row per key.
        boolean isNew = info == null;
        if (isNew) {
            info = new CacheInfo();
        }
        info.uid = uid;
        info.subjection = subjection;
        info.hospitalName = hospitalName;
        info.department = department;
        // Stored as a string; fillFromLastUpload parses it back and treats a bad value as no
        // patient.
        info.personId = String.valueOf(family.familyId);
        info.reportType = reportType;
        if (isNew) {
            CacheInfoDao.saveCacheInfo(this, info);
        } else {
            CacheInfoDao.updateCacheInfo(this, info);
        }
    }
}
