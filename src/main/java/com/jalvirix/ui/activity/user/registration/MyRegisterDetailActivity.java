/*
 * Shows one registration, passed as a serialized MyRegisterHospitalEntity in the "bundle" extra
 * along with the "hide", "cancelFlag" and "position" extras. initViews binds the entity and
 * renders the treatment notice HTML into expandable text. It then decides whether the rating and
 * the comment row are shown from the visit date, the review flag and the status. It also decides
 * whether the cancel button appears from the hospital's cancel permission fields. A tap on the
 * comment row opens either the comment page or the doctor detail page. The cancel button calls
 * getReserveSchedule, and when the returned flag is "1" the activity marks itself cancelled so
 * that onBack can report the position back to its caller.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.common.log.RegisterViewHolder;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 *   详情页面
 */
public class MyRegisterDetailActivity extends BaseActivity implements View.OnClickListener,TitleBarHelper.BackListener, ExpandableTextView.OnExpandStateChangeListener {

    private TitleBarHelper titleBar;

    private MyRegisterHospitalEntity entity;  //挂号列表实体

    private Hospital hospital;

    private TextView regNumberText;
    private RelativeLayout commentLayout;  //评分布局

    private ExpandableTextView expandableText;
    private RatingBar ratingBar;  //评分星星
    private Button cancelButton;
    private String noticeText;

    /**
     * onClick opens the comment page only when this is 0; any other value opens the doctor detail
     * page instead.
     */
    private int reviewedFlag = 0;  //是否评价
    private int commentCount = 0;
    /**
     * Starts from the "hide" extra and is forced to true when the visit date is today.
     */
    private boolean hideComment = false;

    /**
     * A value of 1 selects hospital.isCancelReg and 2 selects isCancelAppReg; the default of -1
     * keeps the cancel button hidden.
     */
    private int cancelFlagType = -1;
    /**
     * The cancel button can appear only when this holds a value other than "0".
     */
    private String cancelPermission = "0";
    /**
     * Sent back unchanged to the caller by onBack after a successful cancellation.
     */
    private int position = -1;
    /**
     * Set on the UI thread once a cancellation succeeds; onBack reads it to decide whether to
     * return data.
     */
    private boolean cancelled = false;

    private HospitalApi apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myregister_detail);
        initViews();
    }

    public void initViews() {
        titleBar = TitleBarHelper.create(this, 0, getResources().getString(R.string.registration_detail));
        // The launching Intent must carry the "bundle" extra holding the entity.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        entity = (MyRegisterHospitalEntity) bundle.getSerializable("entity");
        RegisterViewHolder.create(this, RegisterViewHolder.MODE_DEFAULT).bindReserve(entity);
        hideComment = getIntent().getBooleanExtra("hide", false);
        cancelFlagType = getIntent().getIntExtra("cancelFlag", -1);
        position = getIntent().getIntExtra("position", -1);

        regNumberText = (TextView) findViewById(R.id.quhao);
        commentLayout = (RelativeLayout) findViewById(R.id.tv_comment_layout);
        commentLayout.setOnClickListener(this);
        expandableText = (ExpandableTextView) findViewById(R.id.expand_text_view);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        expandableText.setOnExpandStateChangeListener(this);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        BaseApi baseApi = new BaseApi();
        // Resolved with ApiType.NONE and cast to HospitalApi; cancelRegistration needs this
        // instance.
        apiService = (HospitalApi) baseApi.resolveApi(BaseApi.ApiType.NONE);

        titleBar.setBackListener(this);
        // 设置内容
        if (entity != null) { //treatmentnotice 医嘱提示

            noticeText = entity.treatmentnotice;
            reviewedFlag = entity.isreviewed;
            commentCount = entity.countofreview;

            // noticeText is set only when non-empty; onExpandStateChanged renders it again later.
            if (!TextUtils.isEmpty(noticeText)) {
                //解析HTML段落标签
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // API 24 and above take a flags argument; older platforms use the
                    // single-argument overload.
                    expandableText.setText(Html.fromHtml(noticeText,Html.FROM_HTML_MODE_COMPACT));
                } else {
                    expandableText.setText(Html.fromHtml(noticeText));
                }
            }

            // A visit today hides the rating and, through hideComment, the comment row. Otherwise
            // the rating shows countofreview only while the visit is unreviewed and status is not
            // 1.
            if (CommonUtils.isToday(entity.regdate)) {
                //今天就诊
                ratingBar.setVisibility(View.GONE);
                hideComment = true;
            } else {
                if (reviewedFlag != 1 && entity.status != 1) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(commentCount);
                } else
                    ratingBar.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
            }
        }

        // This check comes last, so status 1 or hideComment hides the comment row even after the
        // branch above made it visible.
        if (hideComment
                || entity.status == 1)
            commentLayout.setVisibility(View.GONE);

        hospital = HospitalHolder.getInstance().hospital;
        if (hospital != null) {
            if (cancelFlagType == 1) {
                cancelPermission = hospital.isCancelReg;
            } else if (cancelFlagType == 2) {
                cancelPermission = hospital.isCancelAppReg;
            }

            // Example: cancelFlag 2, isCancelAppReg "1" and status 0 show the button, while status
            // 1 or a permission of "0" keep it hidden.
            if (entity.status != 1
                    && !cancelPermission.equals("0") && cancelFlagType != -1)
                cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 传入数据去评论页
     */
    private void openCommentPage(MyRegisterHospitalEntity entity) {
        // Uses request code 101, the same value that HospitalizeCommentListActivity compares as
        // REQUEST_CODE_COMMENT.
        Intent i = new Intent(this, CommentActivity2.class);
        Bundle b = new Bundle();
        b.putSerializable("entity", entity);
        i.putExtra("bundle", b);
        startActivityForResult(i, 101);
    }

    /**
     * 去评价后的医生信息页
     */
    private void openDoctorDetail(MyRegisterHospitalEntity entity) {

        Intent i = new Intent(this, AlreadySeeDoctorDetailActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("entity", entity);
        i.putExtra("bundle", b);
        startActivity(i);
    }

    /**
     * Both branches render the same HTML again; only the toggle's content description changes to
     * name the next action, close when expanded and open when collapsed.
     */
    @Override
    public void onExpandStateChanged(TextView textView, boolean isExpanded) {
        //展开收起监听
        if (isExpanded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                expandableText.setText(Html.fromHtml(noticeText,Html.FROM_HTML_MODE_COMPACT));
            } else {
                expandableText.setText(Html.fromHtml(noticeText));
            }
            expandableText.findViewById(R.id.expand_collapse).setContentDescription(getString(R.string.close_rest_content));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                expandableText.setText(Html.fromHtml(noticeText,Html.FROM_HTML_MODE_COMPACT));
            } else {
                expandableText.setText(Html.fromHtml(noticeText));
            }
            expandableText.findViewById(R.id.expand_collapse).setContentDescription(getString(R.string.open_rest_content));
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_comment_layout:
                if (reviewedFlag == 0) {
                    //0  未评论
                    openCommentPage(entity);
                } else
                    openDoctorDetail(entity);
                break;
            case R.id.btn_cancel:
                cancelRegistration();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a loading dialog that is still shown from an unfinished cancel request, so it
        // does not outlive the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The hardware back key sets RESULT_OK without the position extra, unlike the title bar
        // path in onBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // 请求取消挂号
    private void cancelRegistration() {
        // Nothing is sent when hospital is null; the request carries the hospital id and the
        // entity's reserveid.
        if (hospital != null) {
            showLoadingDialog(this);
            apiService.getReserveSchedule(this, "" + hospital.pkregHospitalId, entity.reserveid, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    if (MyRegisterDetailActivity.this != null) {
                        String content = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(content)) {
                            JSONObject json = JsonParseUtil.parseJsonObject(content);
                            JSONObject map = JsonParseUtil.parseJsonObject(json.optString("data"));
                            // "data" is itself a JSON string that is parsed again; "1" means the
                            // cancel went through, and any other flag shows the failure toast.
                            String flag = map.optString("flag");
                            if (flag.equals("1")) {
                                showToastStr(MyRegisterDetailActivity.this, "取消成功", true);
                                // The view changes and the cancelled flag are posted to the UI
                                // thread, where onBack also runs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelled = true;
                                        cancelButton.setVisibility(View.GONE);
                                        regNumberText.setText("已退号");
                                    }
                                });
                            } else {
                                showToastStr(MyRegisterDetailActivity.this, "取消失败", true);
                            }
                        } else {
                            // Same error handling as the list screen: the offline dialog if the
                            // helper takes the case, otherwise the server message.
                            if (!showOfflineDialogIfNeeded(content)) {
                                JSONObject json = JsonParseUtil.parseJsonObject(content);
                                String msg = json != null ? json.optString("msg") : "";
                                showToastStr(MyRegisterDetailActivity.this, msg, true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Without a cancellation no result is set, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBack() {
        if (cancelled) {
            Intent data = new Intent();
            data.putExtra("position", position);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
