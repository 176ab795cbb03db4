package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * Shows the user agreement from a bundled HTML asset.
 */
public class UserAgreementActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		CommonUtils.bindBackButton(this);
		WebView wv = (WebView) findViewById(R.id.wv_agreement);
		
		// The page loads from the APK's assets, so the file must be packaged under that exact
		// name.
		wv.loadUrl("file:///android_asset/jiexiyiyuan.html");
	}
}
