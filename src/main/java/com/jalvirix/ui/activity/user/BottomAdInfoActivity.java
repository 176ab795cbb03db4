/*
 * Displays the page whose address comes from the "bsFileName" extra in a WebView, with caching off
 * and JavaScript enabled.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class BottomAdInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bottomadinfo);
		CommonUtils.bindBackButton(this);
		WebView myWebView = (WebView)this.findViewById(R.id.wv_agreement);
		String bsFileName=getIntent().getStringExtra("bsFileName");
		WebSettings wbs=myWebView.getSettings();
		wbs.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wbs.setJavaScriptEnabled(true);
		myWebView.loadUrl(bsFileName);
		
		// Loading the url in the same view and returning true keeps followed links inside this
		// WebView instead of handing them to another app.
		myWebView.setWebViewClient(new WebViewClient(){  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                view.loadUrl(url);  
                return true;  
            }  
        });
		
	}
}
