/*
 * Shows one doctor's introduction. onCreate fills the photo, name, rank and department views
 * straight from Intent extras, shows a loading dialog, then sends a detail request keyed by the
 * doctor id extra. The call is registered with putRequest under a tag, so onDestroy's
 * cancelAllRequests can cancel it. A successful response is parsed for its "data" object, and the
 * intro text is posted to the content TextView. On any other response the offline dialog is tried
 * first, then the server's "msg" is shown as a toast.
 */
package com.jalvirix.ui.activity.intro;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 点击“医生列表”中的医生，进入该页面，加载网络接口展示医生简介
 * 页面展示使用的参数，从Intent中获取
 */
public class DoctorIntroductionDetailActivity extends BaseActivity
        implements View.OnClickListener, HttpHelper.HttpCallback {
    /**
     * Intent extra keys read by the getters below; the doctor list page fills every one except
     * CONTENT_DESC when it opens this page.
     */
    public static final String DOCTOR_ID = "doctor_id";

    public static final String PIC_URL = "pic_url";
    public static final String NAME = "name";
    public static final String DEPARTMENT = "department";
    public static final String RANK = "rank";
    public static final String CONTENT_DESC = "contentDesc";


    private static final String TAG = "DoctorIntroductionDetailActivity";
    private static final String introUrl = ApiUrls.findOneDoctorByIdUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_intro_detail);
        initViews();
        // The dialog is dismissed in both onFailure and onResponse, so each request outcome closes
        // it.
        showLoadingDialog(this);
        requestDetail(getDoctorId());
    }

    /**
     * Each getter turns a missing or empty extra into "", so the views and the request never
     * receive null; a missing id is sent as an empty id.
     */
    private String getDoctorId(){
        String doctorId = getIntent().getStringExtra(DOCTOR_ID);
        if(TextUtils.isEmpty(doctorId)){
            return "";
        }
        return doctorId;
    }
    private String getPicUrl(){
        String picUrl = getIntent().getStringExtra(PIC_URL);
        if(TextUtils.isEmpty(picUrl)){
            return "";
        }
        return picUrl;
    }

    private String getDoctorName(){
        String name = getIntent().getStringExtra(NAME);
        if(TextUtils.isEmpty(name)){
            return "";
        }
        return name;
    }

    private String getDepartmentName(){
        String department = getIntent().getStringExtra(DEPARTMENT);
        if(TextUtils.isEmpty(department)){
            return "";
        }
        return department;
    }

    private String getRank(){
        String rank = getIntent().getStringExtra(RANK);
        if(TextUtils.isEmpty(rank)){
            return "";
        }
        return rank;
    }



    private String getContentDesc(){
        String result = getIntent().getStringExtra(CONTENT_DESC);
        if(TextUtils.isEmpty(result)){
            return "";
        }
        return result;
    }

    private void initViews() {
        ImageView icon = (ImageView) findViewById(R.id.img_icon);
        TextView name = (TextView) findViewById(R.id.tv_name);
        TextView rank = (TextView) findViewById(R.id.tv_grade);
        TextView department = (TextView) findViewById(R.id.tv_department);
        ImageLoader.display(getPicUrl(), icon, buildImageOptions(false));
        name.setText(getDoctorName());
        rank.setText(getRank());
        department.setText(getDepartmentName());
        findViewById(R.id.btn_back).setOnClickListener(this);

    }

    /**
     * Options cache images on disk, honour EXIF orientation, decode at a power-of-two downsample,
     * fade in over 100 ms and use RGB_565 (two bytes per pixel, no alpha); showImageForEmptyUri
     * supplies the placeholder drawable for an empty URL.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions(boolean roundCorner) {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading_img)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(100))
                .bitmapConfig(roundCorner ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();
    }

    private void requestDetail(String doctorId) {
        // Any earlier call stored under the same tag is cancelled before the new one is
        // registered, so only one call is tracked under that tag.
        cancelRequest(ApiUrls.queryDoctorListUrl);
        Call call = new BaseApi<HospitalApi>()
                .resolveApi(BaseApi.ApiType.NONE)
                .getDoctorDetail(this, doctorId, this);
        putRequest(ApiUrls.queryDoctorListUrl, call);
    }

    /**
     * Assumes a JSON body with a "data" field holding a JSON object; if the data field is missing
     * or not a JSON object, an empty string is returned.
     */
    private String parseContent(String responseStr) {
        // Example: {"data":{"bsDoctorIntro":"Chief surgeon"}} gives "Chief surgeon"; if data has
        // no "bsDoctorIntro", optString gives "".
        String result = "";
        JSONObject response = JsonParseUtil.parseJsonObject(responseStr);
        JSONObject data = JsonParseUtil.parseJsonObject(response.optString("data"));
        if (data != null) {
            result = data.optString("bsDoctorIntro");
        }
        return result;
    }

    /**
     * HTTP callbacks may arrive off the main thread, so the TextView update is posted through
     * mainHandler.
     */
    private void setContent(final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView contentText = (TextView) findViewById(R.id.tv_content);
                contentText.setText(content);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tracked requests are cancelled before the activity is torn down.
        cancelAllRequests();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click is forwarded to the GrowingIO agent before it is handled here.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only the dialog is closed and the error logged; the intro text stays empty and nothing
        // retries.
        dismissLoadingDialog();
        LogManager.logDebug(TAG, " onFailure : " + call.request().url().toString() + " msg : " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so the whole body is kept in one string that feeds
        // both the status check and the parsing.
        final String responseStr = response.body().string();

        // Success needs both an HTTP 2xx status and an OK status inside the JSON body.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseStr)) {
            setContent(parseContent(responseStr));
        } else {
            //check offline first
            if (!showOfflineDialogIfNeeded(responseStr)) {
                // A toast appears only when the body parses and carries a non-empty "msg";
                // otherwise the failure is silent.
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
}
