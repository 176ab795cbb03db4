/*
 * Shows the introduction text from the launching intent's "intro" extra in one TextView, setting
 * and filling the layout before super.onCreate runs.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class DoctorIntroductionActivity extends BaseActivity{

	private static String INTRO_TAG = "DoctorSpecialIntroductionActivity";
	
	private String intro;
	private TextView introView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_doctor_introduction);
		CommonUtils.bindBackButton(this);
		initView();
		showIntro();
		super.onCreate(savedInstanceState);
		
	}
	
	public void initView(){
		introView = (TextView) findViewById(R.id.doctorIntroduction);
		
	}
	
	/**
	 * 显示简介
	 */
	private void showIntro(){
		
		// The key must match the one the caller puts on the intent; an absent extra yields null.
		intro = getIntent().getStringExtra("intro");
		LogManager.logDebug(INTRO_TAG, "-----doctorIntroduction----"+intro);
		introView.setText(intro);
		
	}

}
