/*
 * Shows a web page in a WebView, taking the title bar text from the "title" extra and the address
 * from the "url" extra. The title-bar back button and the hardware back key share one rule: step
 * back through the WebView's history, and close the activity only when no history is left.
 */
package com.jalvirix.ui.activity.intro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class DoctorIntroductionWebActivity extends BaseActivity {
    private TitleBarHelper titleBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doctor_intro_web);

        initWebView();


    }

    private void initWebView() {
        // The title bar is built from the "title" extra, and its back listener is attached at the
        // end of this method.
        titleBar = TitleBarHelper.create(this, 0, getIntent().getStringExtra("title"));


        String url = getIntent().getStringExtra("url");


        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and may open windows by itself.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        /**
         * 用于设置webview放大
         */
        webSettings.setBuiltInZoomControls(true);//设置使用够内置的缩放控件，若为false，则该WebView不可缩放

        // A wide viewport with overview mode loads the page zoomed out to fit its content width,
        // and SINGLE_COLUMN lays the content out in one column.
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        /**
         * 用于设置webview加载内容
         */
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportMultipleWindows(true);
        webView.setHorizontalScrollBarEnabled(false);//水平滚轴
        webView.setVerticalScrollBarEnabled(false);//垂直滚轴
        webView.loadUrl(url);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());


        titleBar.setBackListener(new TitleBarHelper.BackListener() {
            @Override
            public void onBack() {
                // Going back through the page history comes before leaving the screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed only when the WebView has history; otherwise the default
        // handling runs, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

}
