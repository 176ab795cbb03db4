package com.jalvirix.ui.activity.user.takeno;

import android.content.Intent;
import android.os.Bundle;

import com.jalvirix.api.PayRequestHelper;
import com.jalvirix.ui.activity.recharge.PayRegistrationFeeActivty;

import java.util.HashMap;
import java.util.Map;

/**
 * Paying the registration fee before taking a number, as TakeNoWaitingListActivty calls it: the
 * same screen as PayRegistrationFeeActivty. The entity comes in the "bundle" extra and a paid fee
 * goes back as RESULT_OK with "errorType" 0 and the list "position".
 */
public class TokeNoPayActivty extends PayRegistrationFeeActivty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getBundleExtra("bundle");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("entity", bundle == null ? null : bundle.getSerializable("entity"));
        getIntent().putExtra(EXTRA_MAP, map);
        super.onCreate(savedInstanceState);
    }

    private boolean paid;

    /**
     * The verified payment is the one path where the fee screen closes with RESULT_OK.
     */
    @Override
    public void onAlipayInfo(String action, Map<String, String> params) {
        paid = action.contains(PayRequestHelper.URL_VERIFY_WECHAT)
                || action.contains(PayRequestHelper.URL_VERIFY_ALIPAY);
        super.onAlipayInfo(action, params);
    }

    @Override
    public void finish() {
        if (paid) {
            Intent data = new Intent();
            data.putExtra("errorType", 0);
            data.putExtra("position", getIntent().getIntExtra("position", -1));
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
