package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class DepartmentInfo extends BaseActivity{
	private TextView noticeView;
	private String intro;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_departmentinfo);
		noticeView=(TextView)findViewById(R.id.department_notice);
		CommonUtils.bindBackButton(this);
		loadIntroduction();
		super.onCreate(savedInstanceState);
	}
	public void loadIntroduction(){
		// Text passed by the caller; if absent, the view is set to null text.
		intro = getIntent().getStringExtra("bsDepartIntro");
		// Posted to mainHandler so the text is set in a later message rather than within this call.
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				noticeView.setText(intro);
			}
		});
	}

}
