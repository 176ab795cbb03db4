/*
 * Sets the detail layout and reads the MyRegisterHospitalEntity passed in the intent under
 * "myRegisterHospitalEntity", both before super.onCreate runs. registerEntity is null if the extra
 * is absent. Clicks are only passed to VdsAgent.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class RegistrationDetailsActivity extends BaseActivity implements View.OnClickListener
{
	private MyRegisterHospitalEntity registerEntity ; // 数据模型对象

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView( R.layout.activity_register_detail );

		// 获取数据模型
		loadRegisterEntity();

		super.onCreate( savedInstanceState );

	}

	/**
	 * @Description:页面传值，传递数据模型
	 * @return: void
	 */
	public void loadRegisterEntity()
	{
		// 获取上一个页面传过来的值
		registerEntity = (MyRegisterHospitalEntity) getIntent().getSerializableExtra( "myRegisterHospitalEntity" );

	}


	@Override
	@Instrumented
	public void onClick(View v)
	{
		VdsAgent.onClick( this, v );
	}




}
