package com.quanliucheng.jxrmyy.wxapi;

import android.os.Bundle;

import com.jalvirix.common.AppConfig;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.ui.base.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's pay result screen: WeChat starts it under the app's package after a payment. It passes
 * the result to the pay screens' input listeners ("SUCCESS" when paid, "FAIL" otherwise), which
 * then check the order with the server, and closes.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent passes the result in the launching intent to onResp on this activity.
        WXAPIFactory.createWXAPI(this, AppConfig.wechatPayAppId, false).handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only errCode 0 counts as paid; cancellation and every error code are reported alike as
        // "FAIL". finish closes the screen without showing anything.
        CallbackDispatcher.getInstance().dispatchInput(resp.errCode == 0 ? "SUCCESS" : "FAIL");
        finish();
    }
}
