/*
 * Shows the print-report guide layout with a back button bound to it. The click handler only
 * passes the clicked view to VdsAgent and starts no other action, so the screen is read-only apart
 * from going back.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * 打印报告流程说明
 */
public class PrintReportGuideActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.printre_port_guide);
        CommonUtils.bindBackButton(this);
        super.onCreate(savedInstanceState);
    }
 
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
    }

}
