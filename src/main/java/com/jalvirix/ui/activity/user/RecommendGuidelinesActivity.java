/*
 * Shows the recommendation notice: on creation it asks the server for the notice's address through
 * HttpHelper.getAsync and loads that address into the WebView. A JSON body whose status is "0"
 * carries the address in data. Any other status shows the offline dialog when it applies, or
 * otherwise the msg text as a toast. A body that is not valid JSON, or lacks one of these fields,
 * only has its stack trace printed.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:  推荐建康须知界面
 */
public class RecommendGuidelinesActivity extends BaseActivity {
    private static final String TAG ="RecommendGuidelinesActivity";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_recommend_guidelines);

        CommonUtils.bindBackButton(this);

        // webView is set before the request starts, so the response callback can use it.
        webView = (WebView) findViewById(R.id.wv_agreement);


        HttpHelper.getAsync(ApiUrls.getNoticeUrl, null, null, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logDebug(TAG,"请求失败＝"+" request : "+call.toString());
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr =response.body().string();
                LogManager.logDebug(TAG, "获取推荐须知返回实体为＝" + responseStr);
                try {
                    JSONObject jsonData = new JSONObject(responseStr);
                    // getString throws JSONException when status, data or msg is missing, which
                    // ends in the catch below.
                    if(jsonData.getString("status").equals("0")) {
                        final String url = jsonData.getString("data");
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The WebView is only touched through mainHandler, never directly in
                                // this callback.
                                webView.loadUrl(url);

                            }
                        });
                    }else{
                        if(!showOfflineDialogIfNeeded(responseStr))
                        showToastStr(RecommendGuidelinesActivity.this, jsonData.getString("msg"), true);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

    }
}
