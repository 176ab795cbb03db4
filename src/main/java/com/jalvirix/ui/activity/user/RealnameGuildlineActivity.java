/*
 * Shows the static real-name guideline layout with a back button.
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
 * 实名认证
 */
public class RealnameGuildlineActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.realname_guildlines);
		CommonUtils.bindBackButton(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Forwards the click to the VdsAgent analytics hook and takes no other action.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}

}
