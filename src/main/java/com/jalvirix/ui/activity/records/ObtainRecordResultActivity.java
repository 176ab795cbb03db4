/*
 * Shows the progress and outcome of fetching medical records for the person id passed as
 * "familyId", or of attachments looked up by a code, then opens the matching viewer. Status events
 * reach onStatusChanged either from the shared CallbackDispatcher listener or from this class's
 * own HTTP callbacks: status 1 and 5 start or consume requests, while 0, 3 and 4 choose which of
 * three description layouts is visible. onResponse routes a successful reply by its request URL,
 * so record lists are stored in the database and lead to MedicalDetailActivity or MedicalActivity,
 * and attachment lists open ImagePagerActivity. A Handler-driven progress bar creeps toward 90
 * until a finish message jumps it to 100 and hides it.
 */
package com.jalvirix.ui.activity.records;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnStatusChangeListener;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance is the CallbackDispatcher listener, registered in onCreate and removed in
 * onDestroy, and the HTTP callback for both request kinds.
 */
public class ObtainRecordResultActivity extends BaseActivity implements View.OnClickListener, OnStatusChangeListener, HttpHelper.HttpCallback {
    private static final String TAG = "ObtainRecordResultActivity";
    /**
     * These two URLs route replies in onResponse by exact string equality with the full request
     * URL; a reply whose URL matches neither is ignored after its body is read.
     */
    private static final String TYPE_RECORD_LIST = ApiUrls.getMedicalRecordUpdateListUrl;
    private static final String TYPE_ATTACH_LIST = ApiUrls.getReportByQrCodeUrl;
    /**
     * The tick message is MSG_FINISH_PROGRESS - 1, which is 0; handleMessage treats 0 as a tick
     * and any other value as finish.
     */
    private static final int MSG_FINISH_PROGRESS = 1;
    private LinearLayout successDescLayout;
    private LinearLayout failureDescLayout;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    /**
     * Holds -1 when the intent has no "familyId" extra; onClick uses that value to retry by code
     * instead of asking the dispatcher to show again.
     */
    private int familyId;
    private int progress;
    private Intent callIntent;
    /**
     * The last code received with status 5, kept so the retry button can resend the same lookup.
     */
    private String pendingCode;
    /**
     * The most recent request; every new request and onDestroy cancel it first, so at most one
     * reply is expected at a time.
     */
    private Call pendingCall;
    private RegistrationApi medicalService = (RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL);

    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run on the UI thread even when sent from HTTP callbacks.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // setProgress(progress++) shows the old value and then increments: starting from 0
                // it shows 0, 1, ..., 90 at 100 ms intervals, after which progress is 91 and the
                // chain stops, leaving the bar at 90.
                if (progress <= 90) {
                    progressBar.setProgress(progress++);
                    // Dropping any queued tick before scheduling the next keeps a single tick
                    // chain when a tick is started again, as onClick does.
                    removeMessages(0);
                    this.sendEmptyMessageDelayed(0, 100);
                }
            } else {
                // Finish: jump to 100, hide the bar and cancel the pending tick so the chain
                // cannot move the bar again.
                progress = 100;
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.GONE);
                removeMessages(0);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and views are bound before super.onCreate, which here runs last.
        setContentView(R.layout.activity_obtain_result);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        successDescLayout = (LinearLayout) findViewById(R.id.layout_sucess_desc);
        failureDescLayout = (LinearLayout) findViewById(R.id.layout_failure_desc);
        errorLayout = (LinearLayout) findViewById(R.id.layout_error);
        TextView phoneText = (TextView) findViewById(R.id.phone);
        phoneText.setOnClickListener(this);
        phoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//添加下划线

        findViewById(R.id.btn_obtain).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);

        // Starts the tick chain at the current progress, 0 on a fresh instance.
        progressHandler.sendEmptyMessage(MSG_FINISH_PROGRESS - 1);
        familyId = getFamilyId();

        LogManager.logDebug(TAG, " onCreate : " + familyId);
        registerListener();
        super.onCreate(savedInstanceState);
    }

    private int getFamilyId() {
        return getIntent().getIntExtra("familyId", -1);
    }

    private boolean isPhysical() {
        return getIntent().getBooleanExtra("isphysical", false);
    }

    private boolean isQuickQuery() {
        return getIntent().getBooleanExtra("quick_query", false);
    }

    private void registerListener() {
        CallbackDispatcher.getInstance().addStatusChangeListener(this);
    }

    private void unregisterListener() {
        CallbackDispatcher.getInstance().removeStatusChangeListener(this);
    }

    /**
     * Opens the record list with every parsed record; handleRecordsJson also calls it with an
     * empty list and count 0.
     */
    private void start2MedicalActivity(final int count, final List<MedicalLRecord> records) {
        // Posting to mainHandler moves the navigation off the HTTP callback thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent callIntent = new Intent(ObtainRecordResultActivity.this, MedicalActivity.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                HashMap<String, Serializable> map = new HashMap<String, Serializable>();
                // Records are keyed by their position as a string, so three records become keys
                // "0", "1" and "2".
                for (int i = 0; i < records.size(); i++) {
                    map.put(i + "", records.get(i));
                }
                boolean isPhysical = isPhysical();
                boolean isQuickQuery = isQuickQuery();
                // "type" is set to "0" only outside quick query and only when records exist; in
                // quick query mode only the "from_quick_query" flag is added.
                if (!isQuickQuery) {
                    if (!records.isEmpty()) {
                        callIntent.putExtra("type", "0");
                    }
                } else {
                    callIntent.putExtra("from_quick_query", isQuickQuery);
                }
                callIntent.putExtra("count", count);
                callIntent.putExtra("rid", familyId + "");
                callIntent.putExtra("data", map);
                startActivity(callIntent);

                LogManager.logDebug(TAG, " start2MedicalActivity : " + familyId);
                finish();
            }
        });

    }

    /**
     * Opens the single record's detail page with the record wrapped under key "data"; a null
     * record is only logged and this screen stays open.
     */
    private void start2MedicalDetailActivity(final MedicalLRecord record) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (record != null) {
                    Intent callIntent = new Intent(ObtainRecordResultActivity.this, MedicalDetailActivity.class);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    HashMap<String, Serializable> map = new HashMap<String, Serializable>();
                    map.put("data", record);
                    callIntent.putExtra("data", map);
                    startActivity(callIntent);
                    finish();
                } else {
                    LogManager.logDebug(TAG, " the medical record is null , start to medical detailActivity failed.");
                }
            }
        });
    }

    /**
     * The three arrays are built with the same attachtype "1" filter over the same list order, so
     * one index refers to the same attachment in each; the result arrives with request code 101.
     */
    private void startImagePager(List<MedicalRecordAttach> recordList, int index, String id, String reportId) {
        String[] imageThumbnailUrls = getThumbnailUrls(recordList);
        String[] imageUrls = getImageUrls(recordList);
        String[] uploadTypes = getUploadTypes(recordList);
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("image_index", index);
        intent.putExtra("image_urls", imageUrls);
        intent.putExtra("iamge_thumbnail", imageThumbnailUrls);
        intent.putExtra("image_uploadtype", uploadTypes);
        intent.putExtra("image_id", id);
        intent.putExtra("report_id", reportId);
        intent.putExtra("from_type", 1);
        startActivityForResult(intent, 101);
    }

    private String[] getThumbnailUrls(List<MedicalRecordAttach> recordList) {
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attach : recordList) {
            if (attach.attachtype.equals("1")) {
                list.add(attach.smallimgurl);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private String[] getImageUrls(List<MedicalRecordAttach> recordList) {
        String downloadAttachmentUrl = ApiUrls.downloadAttachmentUrl;
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attach : recordList) {
            if (attach.attachtype.equals("1")) {
                // Each full image URL is the download base followed by a query with the active
                // account's uid and token and the attachment's mid as "mraid".
                list.add(downloadAttachmentUrl + buildAttachUrl(attach.mid));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private String[] getUploadTypes(List<MedicalRecordAttach> recordList) {
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attach : recordList) {
            if (attach.attachtype.equals("1")) {
                list.add(attach.uploadType);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Reads the active account on each call; account is dereferenced directly, so an active
     * account must exist.
     */
    private String buildAttachUrl(String mraid) {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        String uid = account.getUid();
        String ticket = account.getToken();
        String string = "?uid=" + uid + "&ticket=" + ticket + "&mraid=" + mraid;
        LogManager.logDebug(TAG, string);
        return string;
    }

    /**
     * Fetches records for familyId; the reply comes back through onResponse or onFailure.
     */
    private void requestMedicalRecords() {
        cancelPendingCall();
        pendingCall = medicalService.getPatientDetail(this, this, familyId + "");
    }

    /**
     * Looks up records by code; the reply comes back through onResponse or onFailure.
     */
    private void requestRecordsByCode(String code) {
        cancelPendingCall();
        pendingCall = medicalService.getQrCodeInfo(this, this, code);
    }

    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    /**
     * Builds uid and ticket from the active account plus riid as a decimal string, for example
     * riid 7 gives "7".
     */
    private Map<String, String> buildRequestParams(int riid) {
        Map<String, String> params = new HashMap<String, String>();
        UserAccount account = StatefulEntityDao.findOneActive(this);
        String uid = account.getUid();
        String ticket = account.getToken();
        params.put("uid", uid);
        params.put("ticket", ticket);
        params.put("riid", riid + "");
        return params;
    }

    /**
     * Unregisters first so no status event arrives mid-teardown, then cancels the request and
     * clears every queued tick or posted runnable so nothing touches the views after destroy.
     */
    @Override
    protected void onDestroy() {
        unregisterListener();
        cancelPendingCall();
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Always marks the result RESULT_OK before acting, whatever the status.
     */
    @Override
    public void onStatusChanged(final int status, String desc) {
        LogManager.logDebug(TAG, " onObtainRecordResult : ");
        setResult(RESULT_OK);
        // Status 1 with no payload means fetch records now; with a payload the text is already the
        // records JSON, so it is parsed directly and other listeners are told data changed.
        if (status == 1) {
            if (desc == null) {
                requestMedicalRecords();
            } else {
                handleRecordsJson(desc);
                CallbackDispatcher.getInstance().dispatchDataChange(true, null, TAG);
            }
        } else if (status == 5) {
            pendingCode = desc;
            requestRecordsByCode(pendingCode);
        } else {
            // Layout changes are posted to the main-thread handler because this method is also
            // reached from HTTP callbacks; statuses other than 0, 3 and 4 change nothing here.
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == 0) {
                        progressHandler.sendEmptyMessageDelayed(MSG_FINISH_PROGRESS, 100);
                        successDescLayout.setVisibility(View.VISIBLE);
                        failureDescLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    } else if (status == 3) {
                        progressHandler.sendEmptyMessageDelayed(MSG_FINISH_PROGRESS, 100);
                        failureDescLayout.setVisibility(View.GONE);
                        successDescLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    } else if (status == 4) {
                        progressHandler.sendEmptyMessageDelayed(MSG_FINISH_PROGRESS, 100);
                        failureDescLayout.setVisibility(View.VISIBLE);
                        successDescLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Returns an empty outer list when "data" is missing, otherwise exactly two lists, records at
     * index 0 and attachments at index 1; callers check the size before indexing.
     */
    private List<List> parseRecordsResponse(JSONObject json, boolean save) {
        List<MedicalLRecord> recordList = new ArrayList<MedicalLRecord>();
        List<MedicalRecordAttach> attachList = new ArrayList<MedicalRecordAttach>();
        JSONArray dataArray = json.optJSONArray("data");
        String rid = familyId + "";
        List<List> list = new ArrayList<List>();
        if (dataArray == null) {
            list = new ArrayList<List>();
        } else {
            LogManager.logDebug(TAG, " parse data json array is " + dataArray.length());
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject recordObj = dataArray.optJSONObject(i);
                MedicalLRecord record = JsonParseUtil.parseMedicalRecord(recordObj, rid);

                // Matching rows are removed before each insert, so fetching the same record again
                // replaces it instead of duplicating it; this happens in both modes because save
                // governs attachment rows only.
                deleteExistingRecords(record);
                MedicalRecordDbHelper.save(this, record);
                recordList.add(record);
                JSONArray attachJsonArray = recordObj.optJSONArray("attachlist");

                LogManager.logDebug(TAG, record.toString());
                for (int j = 0; j < attachJsonArray.length(); j++) {
                    // Each attachment copies its parent record's time, hospital, department, rid,
                    // mid, type and upload type, the same fields deleteExistingRecords matches on.
                    MedicalRecordAttach attach = JsonParseUtil.parseMedicalRecordAttach(attachJsonArray.optJSONObject(j),
                            record.checkTime, record.checkhospitalname, record.departmentname, record.rid + "", record.mid, record.type, record.uploadType);
                    if (save) {
                        MedicalRecordAttachDbHelper.save(this, attach);
                    }
                    attachList.add(attach);
                    LogManager.logDebug(TAG, attach.toString());
                }
            }
            list.add(recordList);
            list.add(attachList);
        }

        return list;
    }

    /**
     * 删除已经存在的记录，避免重复
     */
    public void deleteExistingRecords(MedicalLRecord record) {
        // Attachments are matched on their copies of the record fields, with raid compared to the
        // unquoted rid and reportId to the record's mid.
        String whereAttachClause = "checktime=" + sqlLiteral(record.checkTime)
                + " AND checkhospitalname=" + sqlLiteral(record.checkhospitalname)
                + " AND departmentname=" + sqlLiteral(record.departmentname)
                + " AND raid=" + record.rid
                + " AND reportId=" + sqlLiteral(record.mid)
                + " AND reportType=" + sqlLiteral(record.type)
                + " AND uploadType=" + sqlLiteral(record.uploadType);
        List<MedicalRecordAttach> attachList = MedicalRecordAttachDbHelper.findList(this, whereAttachClause, null, true);
        LogManager.logDebug(TAG, " deleteMedicaRecord size : " + attachList.size());
        MedicalRecordAttachDbHelper.deleteList(this, attachList);

        String whereClause = "";
        String mimeRecordClause = "checktime=" + sqlLiteral(record.checkTime)
                + " AND checkhospitalname=" + sqlLiteral(record.checkhospitalname)
                + " AND departmentname=" + sqlLiteral(record.departmentname)
                + " AND rid=" + sqlLiteral(record.rid)
                + " AND type=" + sqlLiteral(record.type)
                + " AND uploadType=" + sqlLiteral(record.uploadType);
        // For type "0" the mid is left out of the match, so any stored record with the same time,
        // hospital, department, rid, type and upload type is deleted whatever its mid; other types
        // must also match mid.
        boolean hasReport = record.type.equals("0");
        if (hasReport) {
            whereClause = mimeRecordClause;
        } else {
            whereClause = "checktime=" + sqlLiteral(record.checkTime)
                    + " AND checkhospitalname=" + sqlLiteral(record.checkhospitalname)
                    + " AND departmentname=" + sqlLiteral(record.departmentname)
                    + " AND rid=" + sqlLiteral(record.rid)
                    + " AND type=" + sqlLiteral(record.type)
                    + " AND mid=" + sqlLiteral(record.mid)
                    + " AND uploadType=" + sqlLiteral(record.uploadType);
        }
        List<MedicalLRecord> recordlist = MedicalRecordDbHelper.findList(this, whereClause, null, false);
        LogManager.logDebug(TAG, " deleteMedicaRecord size : " + recordlist.size());

        MedicalRecordDbHelper.deleteList(this, recordlist);
    }

    /**
     * Every value is turned into a quoted SQL string literal, for example O'Brien becomes
     * 'O''Brien', and a null becomes the text 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * A transport failure is shown as status 4, the failure description layout.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        onStatusChanged(4, null);
    }

    /**
     * Runs on the HTTP client's callback thread, so UI work goes through the handlers in the
     * methods it calls.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        dismissLoadingDialog();
        // The body can be read only once, so the text is kept and reused for both parsing and
        // error messages.
        String json = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + json);
        if (response.isSuccessful()
                && JsonParseUtil.isStatusOk(json)) {
            String url = response.request().url().toString();
            if (url.equals(TYPE_RECORD_LIST)) {
                handleRecordsJson(json);
                CallbackDispatcher.getInstance().dispatchDataChange(true, null, TAG);
            } else if (url.equals(TYPE_ATTACH_LIST)) {
                List<List> list = parseRecordsResponse(JsonParseUtil.parseJsonObject(json), false);
                // Attachments are parsed without saving them, though their parent records are
                // still replaced in the database by parseRecordsResponse.
                List<MedicalRecordAttach> recordList = list.size() > 1 ? list.get(1) : new ArrayList<MedicalRecordAttach>();

                if (!recordList.isEmpty()) {
                    // finish only marks this screen to close, so the pager launched right after
                    // still starts, at index 0 with the first attachment's mid and reportId.
                    finish();
                    startImagePager(recordList, 0, recordList.get(0).mid, recordList.get(0).reportId);
                } else {
                    this.onStatusChanged(0, null);
                }
            }
        } else if (!showOfflineDialogIfNeeded(json)) {
            // When no offline dialog was shown, the error layout appears and the server's "msg" is
            // toasted, or a network hint when that text is empty or the body is not a JSON object.
            this.onStatusChanged(3, null);
            JSONObject jsonObj = JsonParseUtil.parseJsonObject(json);
            String message = jsonObj != null ? jsonObj.optString("msg") : "";
            if (TextUtils.isEmpty(message)) {
                ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
            } else {
                showToastStr(this, message, true);
            }
        }
    }

    /**
     * Completes the progress bar 100 ms later, stores the records and attachments, and chooses the
     * next screen by record count.
     */
    private void handleRecordsJson(String json) {
        progressHandler.sendEmptyMessageDelayed(MSG_FINISH_PROGRESS, 100);
        List<List> list = parseRecordsResponse(JsonParseUtil.parseJsonObject(json), true);
        List<MedicalLRecord> recordList = list.size() > 0 ? list.get(0) : new ArrayList<MedicalLRecord>();
        LogManager.logDebug(TAG, " medicalLRecord size : " + recordList.size());

        // One record goes to the detail screen; two or more, or none, go to the list screen with
        // that count.
        if (recordList.size() == 1) {
            start2MedicalDetailActivity(recordList.get(0));
        } else if (recordList.size() > 1) {
            start2MedicalActivity(recordList.size(), recordList);
        } else {
            start2MedicalActivity(0, recordList);
        }
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Retry resets the bar to 0 and hides the failure text before restarting the tick chain.
        if (v.getId() == R.id.btn_obtain) {
            failureDescLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progress = 0;
            // Without a familyId the stored code is looked up again through status 5; otherwise
            // the dispatcher is asked to show again and the outcome returns as a status event.
            if (getFamilyId() == -1) {
                onStatusChanged(5, pendingCode);
            } else {
                CallbackDispatcher.getInstance().dispatchShow();
            }
            progressHandler.sendEmptyMessage(MSG_FINISH_PROGRESS - 1);
        } else if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.phone) {
            // The call intent is kept in a field so onPermissionGranted can start it once
            // permission is granted.
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
            requestPermissionIfNeeded(Manifest.permission.CALL_PHONE);
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 110 is handled here, and only a granted first result starts the call;
        // other codes go to the base class.
        switch (requestCode) {
            case 110:
                if (grantResults.length > 0 && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
