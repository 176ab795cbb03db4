/*
 * Shows the specialty text from the launching intent's "doctorspecailty" extra in one TextView;
 * the layout is set and filled before super.onCreate is called.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class DoctorGoodSkillActivity extends BaseActivity{

	private static String SPECIALTY_TAG = "DoctorGoodSkillActivity";
	private String specialty;
	private TextView specialtyView;		//专长

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_doctorgoodskill);
		CommonUtils.bindBackButton(this);
		initView();
		showSpecialty();
		
		super.onCreate(savedInstanceState);
	}
	
	public void initView(){
		specialtyView = (TextView) findViewById(R.id.doctorgoodskill);
		
	}
	
	/**
	 * 显示专长
	 */
	private void showSpecialty(){
		
		// getStringExtra returns null when the caller set no extra under this exact key.
		specialty = getIntent().getStringExtra("doctorspecailty");
		LogManager.logDebug(SPECIALTY_TAG, "-----doctorspecailty----"+specialty);
		specialtyView.setText(specialty);
		
	}

}
