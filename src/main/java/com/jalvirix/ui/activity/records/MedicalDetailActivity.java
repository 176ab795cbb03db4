/*
 * Shows one visit record's attached images in a grid, lets the user delete them, opens the
 * printing, report analysis and edit screens, and shows upload progress for this record. The
 * record comes from the 'data' extra, a map whose 'data' entry is a MedicalLRecord.
 * getRecordFields flattens it into a fixed eight-slot array that header binding, attachment
 * queries and the launched screens all read. refreshList queries the local attachment table and
 * feeds the adapter; it runs again on a new intent and on CallbackDispatcher events for this
 * record. A long press stores the chosen attachment, a confirm dialog sends the delete request,
 * and onResponse removes the matching local rows once the server reports success. onDestroy tears
 * down the dispatcher listeners registered in onCreate, along with the upload poll.
 */
package com.jalvirix.ui.activity.records;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.api.ToastUtil;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.DeviceUtils;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.HealthyDocExceptionReportDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDetailItemListener;
import com.jalvirix.listener.OnRecordSelectedListener;
import com.jalvirix.ui.adapter.ImageGridAdapter;
import com.jalvirix.ui.activity.user.MedicalInfoActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;
import com.readystatesoftware.viewbadger.BadgeView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 就诊记录详情页面
 */
public class MedicalDetailActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemLongClickListener,
        OnRecordSelectedListener, OnDetailItemListener,
        HttpHelper.HttpCallback {
    private static final String TAG = "MedicalDetailActivity";

    /**
     * 显示上传进度的报告类型
     */
    private static final String TYPE_SELF = "0";

    /**
     * 可修改
     */
    private static final String TYPE_OTHER = "1";

    private static final String DATA_KEY = ApiUrls.removeAttachmentUrl;

    private GridView gridView;
    /**
     * Created by the first refreshList run; later runs only swap its data, and onDestroy clears
     * its image cache.
     */
    private ImageGridAdapter adapter;
    /**
     * Client for the medical service; only deleteAttachment is called here, with this activity
     * passed as both context and callback.
     */
    private RegistrationApi recordService = new BaseApi<RegistrationApi>()
            .resolveApi(BaseApi.ApiType.MEDICAL);
    /**
     * Long-press positions index straight into this list, so it must hold the same items the
     * adapter shows.
     */
    private List<MedicalRecordAttach> attachments = new ArrayList<MedicalRecordAttach>();
    /**
     * Attachment chosen by the last long press; onResponse deletes its local rows, so it must be
     * set before requestDelete runs.
     */
    private MedicalRecordAttach selectedAttach;
    /**
     * Parsed from the record's rid in queryAttachments and compared with the uploader's form id to
     * decide whether upload events concern this page.
     */
    private int recordId;
    private BadgeView uploadBadge;
    private ImageView uploadProgress;
    /**
     * Copied from the record in queryAttachments; showMoreMenu shows the edit entry only when it
     * equals TYPE_OTHER.
     */
    private String uploadType;
    /**
     * Set first by readReportType before the views are built, then reassigned on every query;
     * TYPE_SELF enables the upload indicator and hides printing, while TYPE_OTHER hides the
     * indicator.
     */
    private String reportType;
    private RelativeLayout titleFamilyLayout;
    /**
     * The record's QR url from the last query, handed to the print screen.
     */
    private String qrUrl;
    /**
     * Pending delete call, kept so onDestroy can cancel it.
     */
    private Call request;

    /**
     * 延迟且循环执行，必须在不需要的时候去除回调 {@link MedicalDetailActivity#uploadingCount()}
     */
    private Handler uploadPollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 is a poll tick. It reposts itself every 200 ms while any file is
                // pending or failed, and it stops by not reposting once the count reaches zero.
                case 1:
                    int uploadNum = uploadingCount();
                    if (uploadNum == 0) {
                        uploadBadge.hide();
                        // With nothing left, plays the finished animation and hides the icon 1000
                        // ms later; onDestroy's removeCallbacksAndMessages also drops this delayed
                        // runnable.
                        uploadProgress.setImageResource(R.drawable.anim_upload_done);
                        ((AnimationDrawable) uploadProgress.getDrawable()).start();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((AnimationDrawable) uploadProgress.getDrawable()).stop();
                                uploadProgress.setVisibility(View.GONE);
                            }
                        }, 1000);
                    } else {
                        // Example: 3 pending and 1 failed files give a badge of 4 and another tick
                        // 200 ms later.
                        updateUploadBadge(uploadNum);
                        sendEmptyMessageDelayed(1, 200);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The report type is read before the views are set up so later steps can branch on it;
        // each of these steps reads the launching intent, which must carry the 'data' map.
        setContentView(R.layout.activity_medical_detail);
        readReportType();
        initViews();
        bindHeaderInfo();
        refreshList();
        registerRecordSelectedListener();
        registerDetailItemListener();
        super.onCreate(savedInstanceState);
        // Polling starts only when the caller flagged an upload in progress and the record is of
        // TYPE_SELF.
        if (isUploadingExtra()) {
            if (reportType != null && reportType.equals(TYPE_SELF)) {
                uploadPollHandler.sendEmptyMessageDelayed(1, 200);
            }
        }
    }

    /**
     * 待上传与上传失败的文件总数
     */
    private int uploadingCount() {
        // Failed files count as outstanding too, so the poll keeps running and the badge stays up
        // while any upload has failed.
        int count = UploaderHelper.getInstance().getPendingFiles().size()
                + UploaderHelper.getInstance().getFailedFiles().size();
        return count;
    }

    /**
     * Intent 中是否带有上传中标志
     */
    private boolean isUploadingExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as false.
            boolean isUploading = intent.getBooleanExtra("uploading", false);
            return isUploading;
        }
        return false;
    }

    private void updateUploadBadge(int count) {
        // 仅当上传中的记录与本页面记录相同时更新角标
        if (UploaderHelper.getInstance().getFormId() == recordId) {
            // Zero clears the text before hiding, so no stale count is left on the badge.
            if (count == 0) {
                uploadBadge.setText("");
                uploadBadge.hide();
            } else {
                uploadBadge.setText(String.valueOf(count));
                uploadBadge.setTextColor(Color.parseColor("#FFFFFF"));
                uploadBadge.show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-evaluated each time the page comes back to the foreground, since the upload may have
        // finished or failed while it was hidden.
        refreshUploadState();
        super.onResume();
    }

    @Instrumented
    @Override
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        // setIntent must come first, because refreshList and getRecordFields read getIntent; the
        // new extras then decide which attachments load.
        setIntent(intent);
        refreshList();
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.clearImageCache();
        }
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        // Stops the upload poll and its pending hide runnable, so neither touches views after
        // destruction.
        uploadPollHandler.removeCallbacksAndMessages(null);
        // Removes this page from the dispatcher so events no longer call back into a finished
        // activity.
        unregisterDetailItemListener();
        unregisterRecordSelectedListener();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled request 101 passes the cancellation on to this page's caller and closes the
        // page.
        if (requestCode == 101
                && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            // An accepted request 101 only clears the global updateChecked flag and keeps the page
            // open.
            AppConfig.updateChecked = false;
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Code 1001 is the edit screen started by openModify; a successful edit closes this
            // page with RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // The back key reports RESULT_OK before the default handling closes the page, the same
        // result the back button gives in onClick.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Each id handled here was given this listener in initViews.
        switch (v.getId()) {
            case R.id.backBtn:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.img_upload_progress:
                openUploadProgress();
                break;
            case R.id.tv_print:
                openPrintReport();
                break;
            case R.id.btn_more:
                showMoreMenu();
                break;
        }
    }

    @Override
    public void onRecordSelected(MedicalLRecord record) {
        LogManager.logDebug(TAG, "onUpdateMedicalRecords");
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.img_upload_progress).setOnClickListener(this);
        findViewById(R.id.tv_print).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        TextView tv = ((TextView) findViewById(R.id.uoload_number_text));
        // The badge is attached to the upload-count text view; updateUploadBadge sets its text and
        // visibility.
        uploadBadge = new BadgeView(this, tv);
        uploadBadge.setBadgeBackgroundColor(getResources().getColor(R.color.red_ff6d5e));
        uploadProgress = (ImageView) findViewById(R.id.img_upload_progress);
        titleFamilyLayout = (RelativeLayout) findViewById(R.id.title_family_layout);
    }

    private void refreshUploadState() {
        // For TYPE_SELF, printing is hidden and the animated upload icon appears only when three
        // checks pass: the uploader is working on this recordId, it has pending or failed files,
        // and its check time, hospital and department equal this record's.
        if (!TextUtils.isEmpty(reportType) && reportType.equals(TYPE_SELF)) {
            findViewById(R.id.tv_print).setVisibility(View.GONE);
            if (UploaderHelper.getInstance().getFormId() == recordId && (
                    UploaderHelper.getInstance().hasPendingFiles() ||
                            !UploaderHelper.getInstance().getFailedFiles().isEmpty())) {
                if (isSameRecordAsUpload()) { // 同一个记录  显示右上角上传图标
                    uploadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setImageResource(R.drawable.anim_uploading);
                    AnimationDrawable animDrawable = (AnimationDrawable) uploadProgress
                            .getDrawable();
                    animDrawable.start();
                    findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
                    findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
                }
            } else {
                // No upload for this record, so the icon and the count stay hidden.
                findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
                findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(reportType) && reportType.equals(TYPE_OTHER)) {
            // TYPE_OTHER never shows upload state; an empty or any other type leaves visibility
            // unchanged.
            findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
            findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
        }
    }

    /**
     * 设置顶部栏标签上的值
     */
    private void bindHeaderInfo() {
        String[] params = getRecordFields();
        String checktime = params[0];
        String checkhospitalname = params[1];
        String departmentname = params[2];
        TextView tv_chek_time = (TextView) findViewById(R.id.tv_chek_time);
        TextView tv_department = (TextView) findViewById(R.id.tv_department);
        TextView tv_hospital = (TextView) findViewById(R.id.tv_hospital);
        // Drops everything up to and including the first '-'. For example, 'A-B-C' shows 'B-C',
        // and a value with no '-' shows in full because indexOf returns -1.
        tv_chek_time.setText(checktime.substring(checktime.indexOf("-") + 1, checktime.length()));
        tv_department.setText(departmentname);
        tv_hospital.setText(checkhospitalname);
    }

    /**
     * 读取提取type字段
     */
    private void readReportType() {
        String[] params = getRecordFields();
        // Slot 5 of getRecordFields holds the record type.
        reportType = params[5];
    }

    /**
     * 重新载入附件列表并刷新适配器
     */
    private void refreshList() {
        // Runs through mainHandler so the database read and adapter update happen in its queued order
        // rather than inline in the caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // false keeps the mid filter, so a 'mid' extra narrows the list to that one
                // attachment.
                List<MedicalRecordAttach> list = queryAttachments(false);

                LogManager.logDebug(TAG, " setAdapter size : " + list.size());

                // Assigned before the adapter update so that long-press positions match the rows
                // shown.
                attachments = list;

                // Runs after the query because queryAttachments refreshes recordId and reportType,
                // which this check reads.
                refreshUploadState();

                // The first run builds the adapter, sends item clicks to it and long presses to
                // this activity; later runs only replace its data.
                if (adapter == null) {
                    LogManager.logDebug(TAG, "setAdapter!!!");
                    adapter = new ImageGridAdapter(MedicalDetailActivity.this, list);
                    gridView.setOnItemClickListener(adapter);
                    gridView.setAdapter(adapter);
                    gridView.setOnItemLongClickListener(MedicalDetailActivity.this);
                } else {
                    LogManager.logDebug(TAG, "refreshAdapter!!!");
                    adapter.setAttachments(list);
                }
            }
        });
    }

    /**
     * 从Intent获取一组字段用于任务判定
     */
    private String[] getRecordFields() {
        // Fixed slots: 0 check time, 1 hospital, 2 department, 3 rid, 4 mid, 5 type, 6 QR url, 7
        // upload type. With no intent, all eight stay null.
        String[] params = new String[8];
        Intent intent = getIntent();
        if (intent != null) {
            // The 'data' extra must be a HashMap whose 'data' value is the MedicalLRecord.
            HashMap<String, ?> map = (HashMap<String, ?>) intent.getSerializableExtra("data");
            MedicalLRecord record = (MedicalLRecord) map.get("data");
            params[0] = record.checkTime;
            params[1] = record.checkhospitalname;
            params[2] = record.departmentname;
            params[3] = record.rid;
            params[4] = record.mid;
            params[5] = record.type;
            params[6] = record.qrcodeUrl;
            params[7] = record.uploadType;
        }
        return params;
    }

    private String getMidExtra() {
        // Null when the launcher passed no 'mid' extra; queryAttachments then keeps the full field
        // filter.
        return getIntent().getStringExtra("mid");
    }

    /**
     * 查询附件列表
     *
     * @param ignoreMid 访问是否忽略前面一页传入参数mid
     * @return 読み込まれた項目
     */
    private List<MedicalRecordAttach> queryAttachments(boolean ignoreMid) {
        // As a side effect, also refreshes reportType, qrUrl, uploadType and recordId from the
        // intent; refreshUploadState, openPrintReport and showMoreMenu depend on these values.
        String[] params = getRecordFields();
        String checktime = params[0];
        String checkhospitalname = params[1];
        String departmentname = params[2];
        String raid = params[3];
        String reportId = params[4];
        reportType = params[5];
        qrUrl = params[6];
        uploadType = params[7];
        // rid must be numeric text, otherwise parseInt throws NumberFormatException.
        recordId = Integer.parseInt(raid);
        // Every value goes through quote, so embedded single quotes are doubled and a null field
        // is matched as the text 'null'.
        String searchWhere = "checktime=" + quote(checktime) + " AND checkhospitalname="
                + quote(checkhospitalname) + " AND departmentname=" + quote(departmentname)
                + " AND raid=" + quote(raid) + " AND reportId=" + quote(reportId) + " AND reportType="
                + quote(reportType) + " AND uploadType=" + quote(uploadType);
        if (!ignoreMid) {
            String mid = getMidExtra();
            if (!TextUtils.isEmpty(mid)) {
                // A non-empty mid replaces the whole filter rather than adding to it.
                searchWhere = "mid=" + quote(mid);
            }
        }
        return MedicalRecordAttachDbHelper.findList(this, searchWhere, null, true);
    }

    /**
     * 上传进度画面
     */
    private void openUploadProgress() {
        Intent intent = new Intent(this, UploadProgressActivity.class);
        // SINGLE_TOP reuses the progress screen if it is already on top instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 打印报告
     */
    private void openPrintReport() {
        Intent intent = new Intent(this, PrintReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // qrUrl is filled by queryAttachments, so it is null until refreshList has run.
        intent.putExtra("qr_url", qrUrl);
        startActivity(intent);
    }

    /**
     * 修改病历
     */
    private void openModify() {
        Intent intent = new Intent(this, MedicalInfoActivity.class);
        String[] params = getRecordFields();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Passes the record's fields under the edit screen's extra names; rid goes as 'familyId'
        // and mid as 'reportId'.
        intent.putExtra("checkTime", params[0]);
        intent.putExtra("checkhospitalname", params[1]);
        intent.putExtra("departmentname", params[2]);
        intent.putExtra("familyId", params[3]);
        intent.putExtra("reportId", params[4]);
        intent.putExtra("reportType", params[5]);
        // The result for code 1001 is handled in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    /**
     * 打开报告解读 url
     */
    private void openAnalyze() {
        Intent intent = new Intent(this, AnalyzeReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String[] params = getRecordFields();
        // Same mapping as openModify: mid is sent as 'reportId' and rid as 'familyId'.
        intent.putExtra("reportId", params[4]);
        intent.putExtra("familyId", params[3]);
        startActivity(intent);
    }

    /**
     * 请求服务器删除附件
     */
    private void requestDelete(String mid) {
        // The loading dialog is dismissed again in onFailure or onResponse, and recordId is sent
        // as text.
        showLoadingDialog(this);
        request = recordService.deleteAttachment(this, this, "" + recordId, mid);
    }

    private boolean isSameRecordAsUpload() {
        String[] fromFields = getRecordFields();
        String checktime = fromFields[0];
        String checkhospitalname = fromFields[1];
        String departmentname = fromFields[2];
        String fromCheckTime = UploaderHelper.getInstance().getCheckTime();
        String fromHospitalName = UploaderHelper.getInstance().getHospitalName();
        String fromDepartment = UploaderHelper.getInstance().getDepartment();
        // All three of check time, department and hospital name must equal the uploader's values.
        return checktime.equals(fromCheckTime)
                && departmentname.equals(fromDepartment)
                && checkhospitalname.equals(fromHospitalName);
    }

    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        UserAccount user = StatefulEntityDao.findOneActive(this);
        String uid = user.getUid();
        String ticket = user.getToken();
        params.put("uid", uid);
        params.put("ticket", ticket);
        params.put("riid", "" + recordId);
        return params;
    }

    private static String quote(Object value) {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so a'b
        // becomes 'a''b'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void deleteAttachRecord(MedicalRecordAttach attach) {
        // Matches on the attachment's own fields and its mid, but takes reportType from this page
        // rather than from the attachment.
        MedicalRecordAttachDbHelper.deleteWhere(this, "checktime=" + quote(attach.checkTime) + " AND checkhospitalname="
                + quote(attach.checkhospitalname) + " AND departmentname=" + quote(attach.departmentname) + " AND raid="
                + quote(attach.raid) + " AND reportType=" + quote(reportType) + " AND uploadType=" + quote(attach.uploadType)
                + " AND mid=" + quote(attach.mid));
    }

    /**
     * 上位のデータ行を削除
     */
    private void deleteAttachRecordByType(MedicalRecordAttach attach) {
        // Deletes from the record table, not the attachment table: the attachment's raid is
        // matched against rid and its reportType against type.
        MedicalRecordDbHelper.deleteWhere(this, "checktime=" + quote(attach.checkTime) + " AND checkhospitalname="
                + quote(attach.checkhospitalname) + " AND departmentname=" + quote(attach.departmentname) + " AND rid="
                + quote(attach.raid) + " AND type=" + quote(attach.reportType) + " AND uploadType=" + quote(attach.uploadType));
    }

    /**
     * 删除当前用户下与该附件对应的记录
     *
     * @param attach MedicalRecordAttach
     */
    private void deleteRemoteAttach(MedicalRecordAttach attach) {
        // Uses the uid of the account stored with state=0 and matches the attachment's mid against
        // mraid.
        HealthyDocExceptionReportDao.deleteHealthyDocReportWhere(this, "uid="
                + StatefulEntityDao.findOne(this, "state=0", null, false).uid + " AND mraid=" + quote(attach.mid));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only the loading dialog is closed; no message is shown and no local rows change.
        dismissLoadingDialog();
    }

    /**
     * 提示是否真的要删除
     */
    public void showDeleteDialog(final String mid) {
        final Dialog dialog;
        dialog = new Dialog(this, R.style.upload_dialog);
        // The dialog is three quarters of the screen wide; for example, 1080 px gives 810.
        int dialogWidth = Math.round(CommonUtils.screenWidth(this) * 0.75f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        // Back dismisses it, but a touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        View view = View.inflate(this, R.layout.dialog_userout, null);
        dialog.addContentView(view, params);
        TextView tip = (TextView) view.findViewById(R.id.tip);
        View ok = view.findViewById(R.id.userout_btn_sure);
        View cancel = view.findViewById(R.id.userout_btn_cancel);
        tip.setText(R.string.upload_alert_delte);
        View.OnClickListener confirmDeleteListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                // Both buttons close the dialog; only the confirm button sends the delete request.
                if (v.getId() == R.id.userout_btn_sure) {
                    requestDelete(mid);
                } else if (v.getId() == R.id.userout_btn_cancel) {
                }
            }
        };
        ok.setOnClickListener(confirmDeleteListener);
        cancel.setOnClickListener(confirmDeleteListener);
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog(dialog);
        }

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        dismissLoadingDialog();
        // The body can be read only once, so it is kept in rs for both the status check and the
        // error path.
        String rs = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + rs);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(rs)) {
            // true drops the mid filter, so the count covers every attachment of this record, not
            // only the ones shown.
            List<MedicalRecordAttach> list = queryAttachments(true);
            // When the page shows one attachment and the record holds one in total, the parent
            // record row is removed along with it.
            if (attachments.size() == 1 && list.size() == 1) {
                deleteAttachRecordByType(attachments.get(0));
            }
            // selectedAttach is the item from the last long press.
            deleteAttachRecord(selectedAttach);
            deleteRemoteAttach(selectedAttach);
            showToastRes(this, R.string.delele_success, true);
            // Notifies CallbackDispatcher listeners that the detail items changed.
            CallbackDispatcher.getInstance().dispatchDetailItemChange(false, false);
        } else if (!showOfflineDialogIfNeeded(rs)) {
            ToastUtil.showServerMessage(rs, R.string.delele_faulure);
            String codeString = JsonParseUtil.parseJsonObject(rs).optString("status");
            // Status 10004 still removes the local attachment row and reports success, but leaves
            // the parent record and the report table untouched.
            if (codeString.equals("10004")) {
                deleteAttachRecord(selectedAttach);
                showToastRes(this, R.string.delele_success, true);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes attachments, so that list must match what the adapter shows.
        selectedAttach = attachments.get(position);
        LogManager.logDebug(TAG, " mid : " + selectedAttach.mid + " id : " + selectedAttach.id);
        showDeleteDialog(selectedAttach.mid);
        // Returning true consumes the press so the item click does not also fire.
        return true;
    }

    @Override
    public void onDetailItemAdd() {
        LogManager.logDebug(TAG, "onDetailItemAdd");
        if (UploaderHelper.getInstance().getFormId() == recordId) { // 仅刷新本报告的数据
            refreshList();
        }
    }

    @Override
    public void onRecordsRefreshed() {
        // A records refresh reloads the list the same way as an item being added.
        onDetailItemAdd();
    }

    @Override
    public void onDetailItemRemove() {
        LogManager.logDebug(TAG, "onDetailItemRemove");
        // Reloads with the mid filter; an empty result means the record has no attachments left.
        List<MedicalRecordAttach> list = queryAttachments(false);
        attachments = list;
        if (list != null && !list.isEmpty()) {
            // 有文件则刷新列表
            refreshList();
        } else {
            // 文件删除为空表示当前报告的所有图片被删除 退出就诊记录详情返回到就诊记录
            finish();
        }
    }

    @Override
    public void onUpdateInfo() {
    }

    private void registerDetailItemListener() {
        CallbackDispatcher.getInstance().addDetailItemListener(this);
    }

    private void unregisterDetailItemListener() {
        CallbackDispatcher.getInstance().removeDetailItemListener(this);
    }

    private void registerRecordSelectedListener() {
        CallbackDispatcher.getInstance().addRecordSelectedListener(this);
    }

    private void unregisterRecordSelectedListener() {
        CallbackDispatcher.getInstance().removeRecordSelectedListener(this);
    }

    private void showMoreMenu() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The menu's vertical offset starts from the status bar height, taken as the top of the
        // visible frame, then adds the title bar height and the value from pxToDp(20).
        int statusBarHeight = frame.top;
        int i = statusBarHeight + titleFamilyLayout.getHeight();
        // A horizontal inset of 5 dp from the right edge, converted to pixels.
        int offsetX = DeviceUtils.dpToPx(this, 5.0f);
        View more = titleFamilyLayout.findViewById(R.id.btn_more);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.pup_dialog_medicaldetail, null);

        //设置屏幕透明度
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Dims the activity window to half opacity while the menu is open; the dismiss listener
        // restores it to 1.0.
        wl.alpha = 0.5f;
        getWindow().setAttributes(wl);

        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // A non-null background drawable, even one with no bitmap, lets outside touches dismiss
        // the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        //设置废弃pop窗口的监听
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override // 当取消PopupWindow的时候  亮度变正常
            public void onDismiss() {
                WindowManager.LayoutParams wl = getWindow().getAttributes();
                wl.alpha = 1.0f;
                getWindow().setAttributes(wl);
            }
        });
        i += DeviceUtils.pxToDp(this, 20.0f);
        if (!(popupWindow instanceof PopupWindow)) {
            popupWindow.showAtLocation(more, Gravity.TOP | Gravity.RIGHT, offsetX, i);
        } else {
            VdsAgent.showAtLocation(popupWindow, more, Gravity.TOP | Gravity.RIGHT, offsetX, i);
        }
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Both choices dismiss the popup first, which restores window opacity, and then
                // open the next screen.
                switch (v.getId()) {
                    case R.id.btn_unscramble: // 报告解读
                        LogManager.logDebug(TAG, " btn_unscramble ");
                        popupWindow.dismiss();
                        openAnalyze();
                        break;
                    case R.id.btn_modify:
                        LogManager.logDebug(TAG, " btn_modify ");
                        popupWindow.dismiss();
                        openModify();
                        break;
                }
            }
        };
        popupWindow.getContentView().findViewById(R.id.btn_unscramble).setOnClickListener(handler);
        View modify = popupWindow.getContentView().findViewById(R.id.btn_modify);
        // uploadType must already be set by a query; only TYPE_OTHER shows the edit entry and
        // wires its click.
        if (uploadType.equals(TYPE_OTHER)) {
            modify.setVisibility(View.VISIBLE);
            modify.setOnClickListener(handler);
        } else {
            modify.setVisibility(View.GONE);
        }
    }
}
