/*
 * Hosts the record-obtaining fragment under a title taken from the launching intent. The intent's
 * 'label', 'extra', 'from' and 'hid' values go to ObtainRecordFragment.newInstance, and the label
 * also fills the title view.
 */
package com.jalvirix.ui.activity.records;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseFragmentActivity;
import com.quanliucheng.jxrmyy.R;

public class ObtainRecordActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_obtain);
        CommonUtils.bindBackButton(this);
        initFragment();
    }

    private String getLabel() {
        return getIntent().getStringExtra("label");
    }

    private String getExtraText() {
        return getIntent().getStringExtra("extra");
    }

    private String getFrom() {
        return getIntent().getStringExtra("from");
    }

    private int getHid() {
        // A missing 'hid' extra reads as -1.
        return getIntent().getIntExtra("hid", -1);
    }

    private void initFragment() {
        String label = getLabel();
        // Built even when a restored fragment exists, in which case this new instance is not used.
        Fragment ob = ObtainRecordFragment.newInstance(label, getExtraText(), getFrom(), getHid());
        // Added only when no fragment was restored into the container.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, ob).commit();
        }
        TextView tv = ((TextView) findViewById(R.id.title));
        // A missing 'label' extra leaves the title empty.
        tv.setText(label);
    }

    @Instrumented
    @Override
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only btn_back is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
