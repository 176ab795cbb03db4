/*
 * Instructions screen whose only behavior is closing itself when the back button is tapped.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class InstructionsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and the listener are set before super.onCreate, so the view lookup happens
        // before BaseActivity's onCreate runs.
        setContentView(R.layout.activity_instruction);
        findViewById(R.id.btn_back).setOnClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

}
