/*
 * Shows a swipeable full-screen viewer for a medical report's image attachments, built from
 * parallel URL, thumbnail and upload-type arrays passed in the launching Intent. onCreate resolves
 * the report id, builds an ImagePagerAdapter, and keeps currentMid matched to the shown page by
 * reading the text after "mraid=" in that page's image URL. FROM_TYPE picks the toolbar: saving a
 * scanned report to a chosen patient, or a bottom dialog for gallery save, sharing and deletion.
 * Save and delete replies both land in onResponse, which branches on the request URL. The activity
 * registers with CallbackDispatcher in onCreate and unregisters in onDestroy; onDetailItemRemove
 * reloads the pages from the local database, or closes the screen when none remain.
 */
package com.jalvirix.ui.activity.records;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.api.ToastUtil;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.BitmapUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.FileUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheInfoDao;
import com.jalvirix.db.HealthyDocExceptionReportDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.CacheInfo;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDetailItemListener;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.base.BaseFragmentActivity;
import com.jalvirix.ui.view.CustomViewPager;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves three roles: click listener for the toolbar, bottom-dialog and confirm buttons; HTTP
 * callback for the save and delete requests; and detail-item listener that rebuilds the pager
 * after a deletion.
 */
public class ImagePagerActivity extends BaseFragmentActivity implements
        View.OnClickListener, OnDetailItemListener, HttpHelper.HttpCallback {

    private static final String TAG = "ImagePagerActivity";

    /**
     * Request code used when starting ChoosePatientActivity; onActivityResult matches it to send
     * the save request with the chosen patient.
     */
    private static final int REQUEST_CHOOSE_PATIENT = 1001;
    
    /**
     * 用于在onSaveInstanceState()中保存ViewPager的position.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Equals the default of the FROM_TYPE extra. Any fromType other than TYPE_SAVE_REPORT gets the
     * detail toolbar.
     */
    public static final int TYPE_DETAIL = 0;

    /**
     * Intent extra keys read in onCreate. The URL, thumbnail and upload-type arrays are indexed by
     * the same page position, so the other two must be at least as long as the URL array.
     */
    public static final String IMAGE_INDEX = "image_index";
    public static final String IMAGE_URLS = "image_urls";
    public static final String IMAGE_THUMBNAIL = "iamge_thumbnail";
    public static final String IMAGE_UPLOAD_TYPE = "image_uploadtype";
    public static final String FROM_TYPE = "from_type";
    public static final String IMAGE_ID = "image_id";
    public static final String REPORT_ID = "report_id";
    /**
     * Read as a string and parsed to int, but only when REPORT_ID is empty.
     */
    public static final String FAMILY_ID = "family_id";

    /**
     * Shows the save-report button and hides the more button and the bottom bar.
     */
    public static final int TYPE_SAVE_REPORT = 1;

    /**
     * getItem keeps the print button visible only for pages whose upload type equals this value.
     */
    private static final String DEFAULT_TYPE = "0";

    /**
     * Built once by initDialog, and only in detail mode. showDialog and dismissDialog do nothing
     * while it is null.
     */
    private Dialog bottomDialog = null;

    /**
     * Starting page from IMAGE_INDEX, or from saved state after recreation. Page swipes do not
     * update it.
     */
    private int pagerPosition;

    private int fromType;

    private CustomViewPager viewPager;

    private TextView indicatorView;
     /** 归属人id*/
    private int familyId ;

    /**
     * Id of the attachment on screen, taken from the part of its image URL after "mraid=". Delete,
     * interpretation, print and the share-detail request all use it.
     */
    private String currentMid;
    /**
     * Stays an empty string unless REPORT_ID or the attachment lookup supplies a value. Local
     * attachment and record queries filter on it.
     */
    private String reportId;
    /**
     * Filled as a side effect of queryAttaches. removeAttach reads it, so queryAttaches must run
     * before removeAttach; onResponse keeps that order.
     */
    private String reportType;
    private String cachedTitle;

    /**
     * Full image URL of the shown page. saveImageToGallery uses it as the disk-cache key.
     */
    private String chooseItemOrgUrl = "";

    /**
     * Thumbnail URL of the shown page. prepareShareContent uses it as the shared image.
     */
    private String chooseItemThumbnailUrl = "";

    /**
     * Set when delete is chosen in the dialog, and read again in onResponse once the server
     * replies.
     */
    private MedicalRecordAttach deletingAttach;

    /**
     * Only the delete request is stored here, so onDestroy can cancel it.
     */
    private Call pendingCall;

    private RegistrationApi medicalApi = new BaseApi<RegistrationApi>()
            .resolveApi(BaseApi.ApiType.MEDICAL);

    /**
     * Share service used by the share configuration, share content, share launch and
     * result-routing code below.
     */
    private UMSocialService socialService = UMServiceFactory
            .a("com.umeng.share");

    /**
     * Current page data. onDetailItemRemove replaces these arrays with database-derived ones, and
     * onPageSelected reads whichever arrays are current.
     */
    String[] imageUrls;
    String[] thumbnailUrls;
    String[] uploadTypes;
    /**
     * Filled by a successful fetchShareInfo reply. They stay null until that reply arrives.
     */
    private String shareLinkUrl;
    private String shareTitle;
    private String shareDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before setContentView, because Android rejects window
        // feature requests once content has been set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_detail_pager);

        pagerPosition = getIntent().getIntExtra(IMAGE_INDEX, 0);
        fromType = getIntent().getIntExtra(FROM_TYPE, 0);
        imageUrls = getIntent().getStringArrayExtra(IMAGE_URLS);
        thumbnailUrls = getIntent().getStringArrayExtra(IMAGE_THUMBNAIL);
        uploadTypes = getIntent().getStringArrayExtra(IMAGE_UPLOAD_TYPE);
        currentMid = getIntent().getStringExtra(IMAGE_ID);
        String imageId = getIntent().getStringExtra(REPORT_ID);
        
        // Starts empty, so the adapter and the queries get an empty string, not null, when neither
        // branch finds a value.
        reportId = "";
        if (!TextUtils.isEmpty(imageId)) {
            reportId = imageId;
            //从表中获取医院的名字
            MedicalLRecord medicalRec = MedicalRecordDbHelper.find(ImagePagerActivity.this, "mid=" + quoted(reportId), null, false);
            if (medicalRec != null) {
                TextView title = (TextView) findViewById(R.id.title);
                title.setText(medicalRec.checkhospitalname);
                //删除本地记录
                MedicalRecordDbHelper.delete(ImagePagerActivity.this, medicalRec);
            }
        } else {
            // parseInt throws on a missing or non-numeric value, so callers that omit REPORT_ID
            // must pass a numeric FAMILY_ID.
            familyId = Integer.parseInt(getIntent().getStringExtra(FAMILY_ID));
            // The attachment row supplies the report id and the hospital title when the screen
            // opens on a single image.
            MedicalRecordAttach mAttach = MedicalRecordAttachDbHelper.find(ImagePagerActivity.this, "mid=" + quoted(currentMid), null, false);
            if (mAttach != null) {
                reportId = mAttach.reportId;
                TextView title = (TextView) findViewById(R.id.title);
                title.setText(mAttach.checkhospitalname);
            }
        }
        LogManager.logDebug(TAG, "onCreate()里mid=" + currentMid);
        LogManager.logDebug(TAG, "onCreate()里reportId=" + reportId);
        viewPager = (CustomViewPager) findViewById(R.id.pager);

        // In the REPORT_ID path familyId is still its default, so the adapter receives "0".
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), thumbnailUrls, imageUrls, uploadTypes, reportId, String.valueOf(familyId), fromType);
        viewPager.setAdapter(mAdapter);
        
        // Must run after setAdapter because it reads the adapter's count. It shows page 1; when
        // the start page is not 0, setCurrentItem below corrects the text through onPageSelected.
        initIndicator();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator is 1-based. For example, position 2 of 5 pages formats with the
                // arguments 3 and 5.
                String text = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
                indicatorView.setText(text);
                
                LogManager.logTrace(TAG, "onPageSelected()里测试pagerPosition=" + position );

                // Concatenating with "" turns a null array entry into the text "null" instead of
                // leaving a null reference.
                chooseItemOrgUrl = "" +imageUrls[position];
                chooseItemThumbnailUrl = "" +thumbnailUrls[position];
                LogManager.logTrace(TAG, "当前选择的chooseItemOrgUrl=" + chooseItemOrgUrl+ ">pagerPosition=" + pagerPosition);
                // The substring starts 6 characters after "mraid=". For a URL ending "&mraid=42"
                // this gives "42". If the marker is absent, indexOf returns -1 and the substring
                // starts at index 5.
                currentMid = chooseItemOrgUrl.substring(chooseItemOrgUrl.indexOf("mraid=") + 6 , chooseItemOrgUrl.length());
                LogManager.logTrace(TAG, "onPageSelected()里mid=" + currentMid);
            }
        });

        if (null != savedInstanceState) {
            // 恢复position的值.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // Called after the listener is attached, so moving off page 0 fires onPageSelected.
        viewPager.setCurrentItem(pagerPosition);
        
        LogManager.logTrace(TAG, "onCreate()里测试pagerPosition=" + pagerPosition );

        // Repeats the page-selection derivation because onPageSelected does not fire when the
        // start page is already 0. A null array or an out-of-range index throws here.
        chooseItemOrgUrl = "" +imageUrls[pagerPosition];
        chooseItemThumbnailUrl = "" +thumbnailUrls[pagerPosition];
        LogManager.logTrace(TAG, "onCreate()里chooseItemOrgUrl=" + chooseItemOrgUrl);
        currentMid = chooseItemOrgUrl.substring(chooseItemOrgUrl.indexOf("mraid=") + 6 ,chooseItemOrgUrl.length());
        LogManager.logTrace(TAG, "onCreate()2里mid=" + currentMid);

        initViews();

        // Requests share details for the start page's mid, so share content is ready before the
        // user opens the dialog.
        fetchShareInfo();

        CallbackDispatcher.getInstance().addDetailItemListener(this);
    }

    /**
     * Always shows page 1 of the current adapter count. It is called again after each adapter
     * replacement.
     */
    private void initIndicator() {
        String text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
        indicatorView = (TextView) findViewById(R.id.indicator);
        indicatorView.setText(text);
    }

    /**
     * Save mode exposes only back and save-report. Detail mode exposes back, more (with the bottom
     * dialog), interpretation and print.
     */
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        if (fromType == TYPE_SAVE_REPORT) {
            View saveReportTv = findViewById(R.id.tv_save_report);
            saveReportTv.setVisibility(View.VISIBLE);
            saveReportTv.setOnClickListener(this);

            findViewById(R.id.btn_more).setVisibility(View.GONE);

            findViewById(R.id.bottom_family_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_save_report).setVisibility(View.GONE);
            View moreBtn = findViewById(R.id.btn_more);
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setOnClickListener(this);
            initDialog();

            findViewById(R.id.bottom_family_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_unscramble).setOnClickListener(this);
            findViewById(R.id.btn_print).setOnClickListener(this);
        }
    }
    
    /**
     * Shows the loading dialog before sending. This activity is passed as both context and
     * callback, so the reply reaches onResponse. Callers ignore the returned Call.
     */
    private Call requestReport(String imageId, String familyId, String reportLabel) {
        showLoadingDialog(this);
        RegistrationApi medicalApi = new BaseApi<RegistrationApi>().resolveApi(BaseApi.ApiType.MEDICAL);
        return medicalApi.bindCard(this, this, imageId, familyId, reportLabel);
    }

    private void cancelPendingCall() {
        // cancel() is invoked only on a stored call whose isCanceled() returns false.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    private boolean isValidResponse(String respose) {
        return JsonParseUtil.isStatusOk(respose);
    }

    /**
     * The launch is posted through handler so it can be called from onResponse whatever thread
     * that runs on. Both extras are sent as strings: "rid" carries familyId and "type" carries
     * "0".
     */
    private void openMedicalRecord(final int familyId) {
        handler.post(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(ImagePagerActivity.this, MedicalActivity.class);
                intent.putExtra("rid", String.valueOf(familyId));
                intent.putExtra("type", String.valueOf(0));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * The "fid" extra pre-selects a patient. The result comes back to onActivityResult under
     * requestCode.
     */
    private void choosePatient(int requestCode, int validFamilyId) {
        Intent intent = new Intent(ImagePagerActivity.this, ChoosePatientActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        intent.putExtra("fid", validFamilyId);
        
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * 从缓存中读取就诊人ID, 如果找不到就返回0.
     */
    private int queryFamilyId() {
        String uid = StatefulEntityDao.findOneActive(this).uid;
        String subjection = getString(R.string.scan_qr_report);
        CacheInfo ci = CacheInfoDao.findCacheInfo(
                this, "uid='" + uid + "' AND subjection='" + subjection + "'", null, false);
        int validFamilyId = 0;
        if (ci != null && !TextUtils.isEmpty(ci.personId)) {
            validFamilyId = Integer.parseInt(ci.personId);
        }
        return validFamilyId;
    }
    
    /**
     * Upserts the same cache row that queryFamilyId reads: it updates the row if found, otherwise
     * inserts a new one. This lets the next save pre-select this patient.
     */
    private void saveFamilyId(int validFamilyId) {
        boolean hasDataInDb = true;
        String uid = StatefulEntityDao.findOneActive(this).uid;
        String subjection = getString(R.string.scan_qr_report);
        CacheInfo ci = CacheInfoDao.findCacheInfo(
                this, "uid='" + uid + "' AND subjection='" + subjection + "'", null, false);
        if (ci == null) {
            hasDataInDb = false;
            ci = new CacheInfo();
        }
        
        ci.uid = StatefulEntityDao.findOneActive(this).uid;
        ci.subjection = subjection;
        ci.personId = String.valueOf(validFamilyId);

        if(hasDataInDb) {
            CacheInfoDao.updateCacheInfo(this, ci);
        } else {
            CacheInfoDao.saveCacheInfo(this, ci);
        }
    }

    @Override
    protected void onResume() {
        // The session check runs before super.onResume.
        checkSessionTimeout();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current page so a recreated onCreate reopens at the same image instead of
        // IMAGE_INDEX.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        // Clears the image memory cache and cancels any pending delete request before the base
        // class tears down.
        ImageLoader.clearMemoryCache();
        cancelPendingCall();
        super.onDestroy();
        
        LogManager.logTrace(TAG, "on destroy !");
        socialService.c().a();
        socialService.c().b(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN);
        CallbackDispatcher.getInstance().removeDetailItemListener(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back key sets RESULT_OK, the same result btn_back gives, so the caller sees a normal
        // close either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           setResult(RESULT_OK);
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101: cancelled finishes this screen with RESULT_CANCELED; OK clears
        // AppConfig.updateChecked.
        if (requestCode == 101
                && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            AppConfig.updateChecked = false;
        } else if(requestCode == REQUEST_CHOOSE_PATIENT && resultCode == RESULT_OK && data != null) {
            String contactName = data.getStringExtra("name");
            familyId = data.getIntExtra("fid", -1);
            requestReport(currentMid, String.valueOf(familyId), contactName);
            //保存家庭成员ID
            saveFamilyId(familyId);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
        // After this class's own handling, a RESULT_OK result is also given to any non-null
        // UMSsoHandler found for the request code, with the loading dialog shown first.
        if (resultCode == Activity.RESULT_OK) {
            UMSsoHandler ssoHandler = socialService
                    .c().a(requestCode);
            if (ssoHandler != null) {
                showLoadingDialog(this);
                ssoHandler.a(requestCode, resultCode,
                        data);
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Dialog entries dismiss the bottom dialog before acting.
        switch(v.getId()) {
            case R.id.btn_back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_more:
                showDialog();
                break;   
            case R.id.dialog_save:
                dismissDialog();
                // Saving goes through the storage permission; onPermissionGranted starts the
                // actual save.
                requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case R.id.dialog_weixinFriend:
                dismissDialog();
                // Refreshes the share fields for the current page. That request completes
                // asynchronously, after shareToPlatform below has already been called.
                fetchShareInfo();
                shareToPlatform(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.dialog_qqFriend:
                dismissDialog();
                fetchShareInfo();
                shareToPlatform(SHARE_MEDIA.QQ);
                break;   
            case R.id.dialog_delete:
                dismissDialog();
                LogManager.logDebug(TAG, "dialog_delete()里mid= : " + currentMid);
                // The attachment's raid becomes familyId for the delete request. Nothing is sent
                // until the user confirms in showDeleteConfirmDialog.
                deletingAttach = MedicalRecordAttachDbHelper.find(ImagePagerActivity.this, "mid=" + quoted(currentMid), null, false);
                familyId = Integer.parseInt(deletingAttach.raid);
                LogManager.logDebug(TAG, "dialog_delete()里mDelteRecordAttache.mid= : " + deletingAttach.mid);
                showDeleteConfirmDialog(currentMid);
                break;
            case R.id.dialog_cancel: 
                dismissDialog();
                break;  
            case R.id.tv_save_report:
                // Pre-selects the patient cached by the last successful choice, or 0 if none.
                int familyId = queryFamilyId();
                choosePatient(REQUEST_CHOOSE_PATIENT, familyId);
                break;
                
            case R.id.btn_unscramble:
                //拿到当前对应的mid和raid,进入解读
                MedicalRecordAttach mDelteRecordAttache2 = MedicalRecordAttachDbHelper.find(ImagePagerActivity.this, "mid=" + quoted(currentMid), null, false);
                startAnalyzeReport(mDelteRecordAttache2.mid, mDelteRecordAttache2.raid);
                break;
            case R.id.btn_print:
                Intent intent = new Intent(this, AutoPrintActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The print screen receives the current attachment mid as "params".
                intent.putExtra("params", currentMid);
                startActivity(intent);
                break;       
            default :
                break;         
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        LogManager.logError(TAG, " save report error!");
        showToastRes(this, R.string.toast_save_record_error, true);
    }

    @Override
    public void onResponse(Call call, Response response)
            throws IOException {
        dismissLoadingDialog();
        // The body is read once here, since an OkHttp body can only be consumed once. The request
        // URL then tells save and delete replies apart.
        String respose = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + respose);

        String url = response.request().url().toString();

        if (response.isSuccessful() && isValidResponse(respose)) {
            if (url.equals(ApiUrls.saveQrReportUrl)) {
                openMedicalRecord(familyId);
                finish();
            } else if (url.equals(ApiUrls.removeAttachmentUrl)) {
                // queryAttaches(true) lists every attachment of the report and also sets
                // reportType for removeAttach. If this was the only attachment (size 1), the
                // report record is removed as well.
                List<MedicalRecordAttach> attachs = queryAttaches(true);
                if (attachs.size() == 1) {
                    removeRecord(attachs.get(0));
                }
                removeAttach(deletingAttach);
                removeCollectedAttach(deletingAttach);
                showToastRes(this, R.string.delele_success, true);
                // Notifies registered listeners of the change.
                CallbackDispatcher.getInstance().dispatchDetailItemChange(false, false);
            }
        } else {
            String message = "";
            JSONObject json = JsonParseUtil.parseJsonObject(respose);
            if (json != null) {
                message = json.optString("msg");
            }
            
            // When showOfflineDialogIfNeeded returns true, it handles the reply and no toast is
            // shown.
            if (!showOfflineDialogIfNeeded(respose)) {
                if (url.equals(ApiUrls.saveQrReportUrl)) {
                    if (TextUtils.isEmpty(message)) {
                        showToastRes(this, R.string.toast_save_record_error, true);
                    } else {
                        // Prefers the server's "msg" text, falling back to the generic error
                        // string when it is empty.
                        showToastStr(this, message, true);
                    }
                } else if (url.equals(ApiUrls.removeAttachmentUrl)) {
                    ToastUtil.showServerMessage(respose, R.string.delele_faulure);
                    // Status "10004" still removes the local attachment row and shows the success
                    // toast, after the server message.
                    if (json != null && json.optString("status").equals("10004")) {
                        removeAttach(deletingAttach);
                        showToastRes(this, R.string.delele_success, true);
                    }
                }
                
            }
        }
    }

    /**
     * Built once. All five entries route back to onClick by view id.
     */
    private void initDialog() {
        if (bottomDialog == null) {
            Dialog dialog = createDialog(R.layout.dialog_photo_pick_layout);
            dialog.findViewById(R.id.dialog_save).setOnClickListener(this);
            dialog.findViewById(R.id.dialog_weixinFriend).setOnClickListener(this);
            dialog.findViewById(R.id.dialog_qqFriend).setOnClickListener(this);
            dialog.findViewById(R.id.dialog_delete).setOnClickListener(this);
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(this);
            bottomDialog = dialog;
            
        }
    }
    
    private void showDialog() {
        if (bottomDialog != null) {
            VdsAgent.showDialog(bottomDialog);
        }
    }
    
    private void dismissDialog() {
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
    }
    
    
    public void showDeleteConfirmDialog(String mid) {
    	final Dialog confirmDialog = new Dialog(ImagePagerActivity.this, R.style.upload_dialog);
    	// The dialog is 75% of the screen width; for example, 1080 px gives 810 px.
    	int width = Math.round(CommonUtils.screenWidth(ImagePagerActivity.this) * 0.75F);
    	
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Back can close the dialog, but a touch outside it cannot.
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(false);
        final View contentView = View.inflate(ImagePagerActivity.this, R.layout.dialog_userout, null);
        confirmDialog.addContentView(contentView, params);
        
        TextView messageTv = (TextView)contentView.findViewById(R.id.tip);
        View  sureBtn = contentView.findViewById(R.id.userout_btn_sure);
        View cancelBtn = contentView.findViewById(R.id.userout_btn_cancel);
        messageTv.setText(R.string.upload_alert_delte);
        final String mid2 = mid;
        // Both buttons dismiss the dialog; only the confirm button starts the delete.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                confirmDialog.dismiss();
                if (v.getId() == R.id.userout_btn_sure) {
                    deleteItem(mid2);
                } else if (v.getId() == R.id.userout_btn_cancel) {
                   return;
                }
                
            }
        };
        sureBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        confirmDialog.show();
    }
    
    private void deleteItem(String mid) {
        showLoadingDialog(this);
        
        LogManager.logDebug(TAG, "deleteItem()里mFamilyId="+ familyId);
        // The stored call is what onDestroy cancels. familyId is sent as text.
        pendingCall = medicalApi.deleteAttachment(this, this, familyId + "", mid);
    }

    /**
     * Builds a filter matching all seven report fields loaded by loadReportFields, and stores
     * reportType as a side effect. With ignoreMid false and a non-empty report id, the filter
     * becomes only "mid=" plus that report id. For example, reportId "7" yields mid='7'.
     */
    private List<MedicalRecordAttach> queryAttaches(boolean ignoreMid) {

        String[] report = loadReportFields();
        String checkTime = report[0];
        String checkhospitalname = report[1];
        String departmentname = report[2];
        String rid = report[3];
        String reportId = report[4];
        reportType = report[5];
        String uploadType = report[7];
        
        String query = "checktime=" + quoted(checkTime) + " AND checkhospitalname=" + quoted(checkhospitalname) + " AND departmentname="
                + quoted(departmentname) + " AND raid=" + quoted(rid) + " AND reportId="
                + quoted(reportId) + " AND reportType=" + quoted(reportType) + " AND uploadType=" + quoted(uploadType);
        // Empty branch: the seven-field filter stays when ignoreMid is true or the report id is
        // empty.
        if (ignoreMid || TextUtils.isEmpty(reportId)) {
            // do nothing.
        } else {
            query = "mid=" + quoted(reportId);
        }
        return MedicalRecordAttachDbHelper.findList(this, query, null, true);
    }

    /**
     * Reads the report record whose mid equals reportId into eight positions: check time,
     * hospital, department, rid, mid, type, QR URL, upload type. If the Intent is null, all
     * entries stay null.
     */
    private String[] loadReportFields() {
        String[] report = new String[8];
        Intent intent = getIntent();
        if (intent != null) {
            HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("data");
            MedicalLRecord record = MedicalRecordDbHelper.find(this, "mid=" + quoted(reportId), null, false);
            report[0] = record.checkTime;
            report[1] = record.checkhospitalname;
            report[2] = record.departmentname;
            report[3] = record.rid;
            report[4] = record.mid;
            report[5] = record.type;
            report[6] = record.qrcodeUrl;
            report[7] = record.uploadType;
        }

        return report;

    }
    
    /**
     * Deletes attachment rows matching the attachment's own fields and mid, plus the reportType
     * field that queryAttaches set.
     */
    private void removeAttach(MedicalRecordAttach mDelteRecordAttache) {
         String wereClause = "checktime=" + quoted(mDelteRecordAttache.checkTime) + " AND checkhospitalname=" + quoted(mDelteRecordAttache.checkhospitalname) + " AND departmentname="
                 + quoted(mDelteRecordAttache.departmentname) + " AND raid=" + quoted(mDelteRecordAttache.raid) + " AND reportType="
                 + quoted(reportType) + " AND uploadType=" + quoted(mDelteRecordAttache.uploadType) + " AND mid=" + quoted(mDelteRecordAttache.mid);
        MedicalRecordAttachDbHelper.deleteWhere(this, wereClause);
    }

    /**
     * Deletes report rows whose rid equals the attachment's raid and whose type equals the
     * attachment's reportType.
     */
    private void removeRecord(MedicalRecordAttach mDelteRecordAttache) {

        String wereClause = "checktime=" + quoted(mDelteRecordAttache.checkTime) + " AND checkhospitalname=" + quoted(mDelteRecordAttache.checkhospitalname) + " AND departmentname="
                 + quoted(mDelteRecordAttache.departmentname) + " AND rid=" + quoted(mDelteRecordAttache.raid) + " AND type="
                 + quoted(mDelteRecordAttache.reportType) + " AND uploadType=" + quoted(mDelteRecordAttache.uploadType);
        MedicalRecordDbHelper.deleteWhere(this, wereClause);
    }
    
    /**
     * Removes rows for the user with state=0 that reference this attachment mid in mraid.
     */
    private void removeCollectedAttach(MedicalRecordAttach attachId) {
        String ownerId;
        UserAccount account = StatefulEntityDao.findOne(this, "state=0", null, false);
        ownerId = account.uid;
        HealthyDocExceptionReportDao.deleteHealthyDocReportWhere(this, "uid=" + ownerId + " AND mraid='" + attachId.mid + "'");
    }

    /**
     * Runs on a new thread. It looks up the cached original by URL, copies it to imageCacheDir as
     * <name>.jpg, inserts a decoded bitmap into MediaStore, then broadcasts a scan of the copied
     * path. The insert and broadcast run whether or not the copy succeeded.
     */
    private void saveImageToGallery() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                File file = MyApplication.getDiskCache().get(chooseItemOrgUrl);

                if (file == null) {
                    ToastUtils.showToastText(ImagePagerActivity.this,
                            getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
                } else {
                    String dirPath = StorageConstants.imageCacheDir;
                    boolean saveSuccess = FileUtil.copyFile(file.getAbsolutePath(), dirPath + "/"
                            + file.getName() + ".jpg");
                    if(saveSuccess) {
                        ToastUtils.showToastText(ImagePagerActivity.this,
                                getString(R.string.toast_save_file, dirPath), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToastText(ImagePagerActivity.this,
                                getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
                    }
                    
                    Bitmap bp = BitmapUtils.decodeFile(file, 0, 0);
                    // 把文件插入到系统图库
                    MediaStore.Images.Media.insertImage(ImagePagerActivity.this.getContentResolver(),
                            bp, file.getName() + ".jpg", null);
                    // 保存图片后发送广播通知更新数据库
                    if(ImagePagerActivity.this != null) {
                        ImagePagerActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dirPath
                                + "/" + file.getName() + ".jpg")));
                    }
                    
                }
            }
        }).start();
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Only the storage permission has an action here.
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImageToGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 110 is the storage write request. When granted, its first permission is
            // routed to onPermissionGranted.
            case 110://写入
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    /**
     * Sends a one-element array of attachment ids, with the attachment's raid as "familyId".
     */
    private void startAnalyzeReport(String mid, String rid) {
        Intent intent = new Intent(this, AnalyzeReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("attachIds", new String[] {mid});
        intent.putExtra("familyId", rid);
        startActivity(intent);
    }


    /**
     * Adds the QQ handler, then the WEIXIN handler, then finishes on the share service.
     * fetchShareInfo posts this after storing the share fields, since configureQQ reads
     * shareLinkUrl.
     */
    private void initShareConfig() {
        configureQQ();

        // 设置微信AppId
        configureWeixin();

        socialService.c().p();
    }

    /**
     * Registers a SinaSsoHandler and a QZone handler, then builds WEIXIN and QQ share content on a
     * new thread. That content uses the current thumbnail as the image and the fields from
     * fetchShareInfo. Exceptions are only printed.
     */
    @SuppressWarnings({ "deprecation" })
    private void prepareShareContent() {
        socialService.c().a(new SinaSsoHandler());
        new QZoneSsoHandler(this, AppConfig.qqAppId,
                AppConfig.qqAppSecret).i();
        socialService.a("健康南阳分享功能");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogManager.logDebug(TAG, "setShareContent()里chooseItemOrgUrl=" + chooseItemOrgUrl);
                    LogManager.logDebug(TAG, "setShareContent()里chooseItemThumbnailUrl=" + chooseItemThumbnailUrl);

                    String imgUrl = chooseItemThumbnailUrl;
                    UMImage imgInternet = new UMImage(ImagePagerActivity.this, imgUrl);
                    
                    // 设置微信好友内容
                    WeiXinShareContent weixinContent = new WeiXinShareContent();
                    weixinContent.d(shareDescription);
                    weixinContent.a(shareTitle);
                    weixinContent.b(shareLinkUrl);
                    weixinContent.a((UMediaObject) imgInternet);
                    socialService.a(weixinContent);

                    // 设置QQ好友的分享内容
                    QQShareContent mQContent = new QQShareContent();
                    mQContent.d(shareDescription);
                    mQContent.a(shareTitle);
                    mQContent.a(imgInternet);
                    mQContent.b(shareLinkUrl);
                    socialService.a(mQContent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void configureWeixin() {
        // Both values come from AppConfig. The handler is created and finished here without
        // keeping a reference.
        String appId = AppConfig.wechatPayAppId;
        String appSecret = AppConfig.wechatAppSecret;

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(
                this, appId, appSecret);
        wxHandler.i();
    }

    private void configureQQ() {
        String qqAppId = AppConfig.qqAppId;
        String qqAppSecret = AppConfig.qqAppSecret;
        
        // 添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqAppId, qqAppSecret);
        // Receives shareLinkUrl, so the share fields must already be set when this runs.
        qqSsoHandler.d(shareLinkUrl);
        qqSsoHandler.i();
    }

    /**
     * Opens the share flow for one platform. The listener treats status 200 as success and only
     * logs the outcome.
     */
    private void shareToPlatform(SHARE_MEDIA platform) {
        socialService.a(ImagePagerActivity.this, platform,
                new SocializeListeners.SnsPostListener() {

                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(SHARE_MEDIA platform, int status,
                            com.umeng.socialize.bean.n entity) {
                        String str = platform.toString();
                        if (status == 200) {
                            str = str + "平台分享成功";
                            LogManager.logDebug(TAG, "分享成功platform=" + platform);
                            LogManager.logDebug(TAG, "分享成功platform=" + (platform.equals(SHARE_MEDIA.QQ)));
                            if (platform.equals(SHARE_MEDIA.WEIXIN)) {
                            } else if (platform
                                    .equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
                            } else if (platform.equals(SHARE_MEDIA.QQ)) {
                            } else if (platform.equals(SHARE_MEDIA.SINA)) {
                            }
                        } else {
                            str = str + "平台分享失败";
                            LogManager.logDebug(TAG, "分享失败platform=" + platform);
                        }
                    }

                });
    }

    /**
     * Requests details for currentMid as it is at call time. On success it stores bsLinkUrl,
     * bsTitle and bsDescription; optString gives "" for a missing key. It then posts
     * initShareConfig and starts prepareShareContent, in no fixed order between them. Transport
     * failures are ignored.
     */
    public void fetchShareInfo() {
        medicalApi.getMraidDetail(ImagePagerActivity.this, currentMid, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                    JSONObject json = JsonParseUtil.parseJsonObject(result);
                    JSONObject data = json.optJSONObject("data");

                    shareLinkUrl = data.optString("bsLinkUrl");
                    shareTitle = data.optString("bsTitle");
                    shareDescription = data.optString("bsDescription");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initShareConfig();
                        }
                    });

                    prepareShareContent();
                } else {
                    // An offline reply shows its dialog and stops; any other failure toasts the
                    // server "msg", which may be empty.
                    if (showOfflineDialogIfNeeded(result)) {
                        return;
                    }

                    String message = "";
                    JSONObject json = JsonParseUtil.parseJsonObject(result);
                    if (json != null) {
                        message = json.optString("msg");
                    }

                    showToastStr(ImagePagerActivity.this, message, true);
                }
            }
        });
    }

    @Override
    public void onDetailItemAdd() {

    }

    /**
     * Work is posted through handler, so the database and view updates run in that handler's
     * thread.
     */
    @Override
    public void onDetailItemRemove() {
        
        LogManager.logDebug(TAG, "onDetailItemRemove()进来了");
        
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                //检测是否需要关闭activity
                
                List<MedicalRecordAttach> list = MedicalRecordAttachDbHelper.findList(
                        ImagePagerActivity.this, "reportId=" + quoted(reportId), null, false);
                // An empty list means the report has no attachments left, so the screen closes.
                if (list.size() == 0) {
                    ImagePagerActivity.this.finish();
                } else {
                    // The three arrays come from separate queries with the same attachtype filter,
                    // so they line up by index only while the query returns rows in the same
                    // order.
                    imageUrls = getImageUrls();
                    thumbnailUrls = getThumbnailUrls();
                    uploadTypes = getUploadTypes();
                 
                    
                  ImagePagerAdapter mAdapter2 = new ImagePagerAdapter(getSupportFragmentManager(), thumbnailUrls, imageUrls, uploadTypes, reportId, String.valueOf(ImagePagerActivity.this.familyId), fromType);
                  // A fresh adapter replaces the old one. The indicator and selection reset to the
                  // first image, and pagerPosition is only logged.
                  viewPager.setAdapter(mAdapter2);
                    
                    initIndicator();
                    
                    LogManager.logTrace(TAG, "onDetailItemRemove()里pagerPosition=" + pagerPosition );

                    chooseItemOrgUrl = "" +imageUrls[0];
                    chooseItemThumbnailUrl = "" +thumbnailUrls[0];
                    LogManager.logTrace(TAG, "onDetailItemRemove()里chooseItemOrgUrl=" + chooseItemOrgUrl);
                    currentMid = chooseItemOrgUrl.substring(chooseItemOrgUrl.indexOf("mraid=") + 6 , chooseItemOrgUrl.length());
                    LogManager.logTrace(TAG, "onDetailItemRemove()里mid=" + currentMid);
                    
                    // Called for its side effect of refreshing reportType; the returned list is
                    // not used.
                    queryAttaches(false);
                    
                }
            }
        });
    }

    @Override
    public void onRecordsRefreshed() {

    }

    @Override
    public void onUpdateInfo() {

    }


    /**
     * Keeps only attachments whose attachtype is "1", the same filter getImageUrls and
     * getUploadTypes apply.
     */
    private String[] getThumbnailUrls() {
        List<MedicalRecordAttach> attaches = queryAttaches(true);
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attache : attaches) {
            if (attache.attachtype.equals("1")) {
                list.add(attache.smallimgurl);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    private String[] getImageUrls() {
        // show report list, ignore the mid
        String downloadAttachUrl = ApiUrls.downloadAttachmentUrl;
        List<MedicalRecordAttach> attaches = queryAttaches(true);

        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attache : attaches) {
            if (attache.attachtype.equals("1")) {
                String url = attache.mid;
                // Each URL is the download endpoint plus the query from buildImageUrl, so the mid
                // sits after "mraid=" where onPageSelected reads it back.
                list.add(downloadAttachUrl + buildImageUrl(url));
            }
        }

        return list.toArray(new String[list.size()]);
    }
    
    private String[] getUploadTypes() {
        List<MedicalRecordAttach> attaches = queryAttaches(true);
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attache : attaches) {
            if (attache.attachtype.equals("1")) {
                list.add(attache.uploadType);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    private String buildImageUrl(String attachementId) {
        UserAccount account = StatefulEntityDao.findOneActive(this);
        // uid and ticket come from the active account. For attachment 42 the result ends
        // "&mraid=42".
        String url = "?uid=" + account.getUid() + "&ticket="
                + account.getToken() + "&mraid=" + attachementId;
        LogManager.logDebug(TAG, url);
        return url;

    }

    private static String quoted(String value) {
        // String.valueOf turns null into "null" first. sqlEscapeString then wraps the value in
        // single quotes and doubles embedded ones: ab'c becomes 'ab''c'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Creates one ImageDetailFragment per image. FragmentStatePagerAdapter keeps only the state of
     * pages that have scrolled away.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String[]  imageUrls;
        public String[]  thumbnailUrls;
        public String[] uploadTypes;
        public String reportId;
        public String familyId;
        public int fromType;

        public ImagePagerAdapter(FragmentManager fm, String[] thumbnailUrls, String[] imageUrls,String[] uploadTypes, String reportId , String familyId ,int fromType) {
            super(fm);
            this.imageUrls = imageUrls;
            this.thumbnailUrls = thumbnailUrls;
            this.uploadTypes = uploadTypes;
            this.reportId = reportId;
            this.familyId = familyId;
            this.fromType = fromType;
        }

        @Override
        public int getCount() {
            // A null URL array yields zero pages instead of an exception.
            return imageUrls == null ? 0 : imageUrls.length;
        }

        @Override
        public Fragment getItem(int position) {
            String url = imageUrls[position];
            String thumbnailUrl = thumbnailUrls[position];
            String uploadType = uploadTypes[position];
            // Toolbar buttons follow the most recently created page. Because ViewPager loads
            // offscreen pages ahead, that can be a neighbour of the page shown. Non-default
            // uploads hide print and centre the interpretation button with 250 px side padding.
            if (!uploadType.equals(DEFAULT_TYPE)) {
                findViewById(R.id.btn_print).setVisibility(View.GONE);
                Button unscrambleBtn = (Button) findViewById(R.id.btn_unscramble);
                unscrambleBtn.setGravity(Gravity.CENTER);
                unscrambleBtn.setPadding(250, 0, 250, 0);
            } else {
                findViewById(R.id.btn_print).setVisibility(View.VISIBLE);
            }
            // Passes the activity's current familyId, not the value the adapter received when it
            // was built.
            return ImageDetailFragment.newInstance(thumbnailUrl,url, uploadType, reportId, String.valueOf(ImagePagerActivity.this.familyId), fromType);
        }

    }
}
