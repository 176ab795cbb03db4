/*
 * Shows the interpretation of one indicator item whose id arrives as the "itemid" intent extra.
 * onCreate wires five tab buttons, reads the id and requests the detail. A successful response is
 * parsed on the main thread, copied into per-tab string fields, and bindIndicator shows the
 * reference range and the introduction with the first tab selected. Later tab clicks only change
 * which stored field the shared content text shows, and they hide the range row on every tab
 * except the first. Until a response is bound the fields are null, so the tabs show empty text.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.ExceptionIndicator;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 异常指标界面
 */
public class ExceptionIndicatorActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * API-异常指标
     */
    private HospitalApi exceptionApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * 指标tab页
     */
    private LinearLayout tabLayout;
    /**
     * 参考范围两个文本框布局
     */
    private LinearLayout rangesLayout;
    /**
     * 参考范围单个文本
     */
    private TextView rangesText;
    /**
     * 指标内容文本
     */
    private TextView contentText, projectNameText;
    /**
     * 指标
     */
    private ExceptionIndicator indicator;
    private static String TAG = "ExceptionIndicatorActivity";
    //参考范围
    private String compValue;
    //项目名称
    private String projectName;
    //检查项简介
    private String introduction;
    //异常原因
    private String abnormalReason;
    //需要关注什么
    private String focusObservation;
    //专家建议
    private String expertAdvice;
    //健康小贴士
    private String healthyTips;

    /**
     * Set by readItemId, which onCreate calls before loadIndicator uses it.
     */
    private String itemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_indicator);
        CommonUtils.bindBackButton(this);
        // 初始化界面
        initViews();
        //读取异常指标项目id
        readItemId();
        //加载指标详情
        loadIndicator(itemId);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        findViewById(R.id.tab_description).setOnClickListener(this);
        findViewById(R.id.tab_exception_reason).setOnClickListener(this);
        findViewById(R.id.tab_obtain_fouse).setOnClickListener(this);
        findViewById(R.id.tab_expert_suggestion).setOnClickListener(this);
        findViewById(R.id.tab_health_tips).setOnClickListener(this);
        // selectTab picks tabLayout's children by position, and onClick passes 0 to 4 in the order
        // description, reason, focus, advice, tips.
        tabLayout = (LinearLayout) findViewById(R.id.top_layout);
        rangesLayout = (LinearLayout) findViewById(R.id.layout_ranges);
        rangesText = (TextView) findViewById(R.id.reference_ranges);
        contentText = (TextView) findViewById(R.id.reference_contents);
        projectNameText = (TextView) findViewById(R.id.textView2);
    }

    /**
     * 读取异常指标项目id
     */
    private void readItemId() {
        itemId = getIntent().getStringExtra("itemid");
    }

    /**
     * 绑定指标详情，始终选中第一个tab
     */
    private void bindIndicator(int index) {
        //参考范围
        selectTab(0);
        // Shows the same content as the first tab, except that rangesLayout's visibility is left
        // as it is.
        rangesText.setText(compValue);
        contentText.setText(introduction);
        projectNameText.setText(projectName);
    }

    /**
     * 加载项目详情
     */
    private void loadIndicator(String itemId) {
        // The failure path only logs, so the screen keeps its empty texts and no message is shown.
        exceptionApi.getRecordItem(this, itemId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logDebug(TAG, "----请求查询指标解读详情失败---" + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                LogManager.logVerbose(TAG, "---查询指标解读详情返回：---" + result);
                // result is final so the main-thread Runnable can capture it; parsing is done
                // there rather than on the callback thread.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                    // 更新界面
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the high* variants of the reason, focus, advice and tip
                                // fields are copied. An exception while parsing or binding is
                                // caught and printed, and any earlier field values stay in place.
                                indicator = GsonHelper.parseExceptionIndicator(result);
                                if (indicator != null) {
                                    projectName = indicator.projectName;
                                    compValue = indicator.compValue;//参考范围
                                    introduction = indicator.introduction;//检查项简介
                                    abnormalReason = indicator.highAbnormalReason;//异常原因
                                    focusObservation = indicator.highFocusObservation;//需要关注什么
                                    expertAdvice = indicator.highExpertAdvice;//专家建议
                                    healthyTips = indicator.highHealthyTips;//健康小贴士
                                    // 绑定项目到界面
                                    bindIndicator(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // For a non-OK status, showOfflineDialogIfNeeded is tried first; otherwise the
                    // msg field is toasted, or an empty message when parsing gives null.
                    if (!showOfflineDialogIfNeeded(result)) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
                        String msg = jsonObject != null ? jsonObject.optString("msg")
                                : "";
                        ToastUtils.showToastText(ExceptionIndicatorActivity.this, msg,
                                Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * 选中tab
     */
    private void selectTab(int index) {
        // An index at or beyond the child count changes nothing. Otherwise exactly one child is
        // selected and the rest are cleared; for example, index 2 of 5 selects only the third
        // child.
        int count = tabLayout.getChildCount();
        if (index < count) {
            for (int i = 0; i < count; i++) {
                View button = tabLayout.getChildAt(i);
                if (i == index) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        }
    }

    /**
     * tab点击事件
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The first tab shows the range row along with the introduction, and each other tab hides
        // that row and shows its single stored text, so only a tap on the first tab makes the
        // range visible again.
        switch (v.getId()) {
            case R.id.tab_description: //检查项简介
                rangesLayout.setVisibility(View.VISIBLE);
                selectTab(0);
                rangesText.setText(compValue);
                contentText.setText(introduction);
                break;
            case R.id.tab_exception_reason: //异常原因
                selectTab(1);
                rangesLayout.setVisibility(View.GONE);
                contentText.setText(abnormalReason);
                break;
            case R.id.tab_obtain_fouse: //需要关注什么
                selectTab(2);
                rangesLayout.setVisibility(View.GONE);
                contentText.setText(focusObservation);
                break;
            case R.id.tab_expert_suggestion: //专家建议
                selectTab(3);
                rangesLayout.setVisibility(View.GONE);
                contentText.setText(expertAdvice);
                break;
            case R.id.tab_health_tips: //健康小贴士
                selectTab(4);
                rangesLayout.setVisibility(View.GONE);
                contentText.setText(healthyTips);
                break;
        }
    }
}
