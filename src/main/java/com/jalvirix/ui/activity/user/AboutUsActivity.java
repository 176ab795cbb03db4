/*
 * Shows the app's version name and an underlined phone number. Tapping the number builds a
 * direct-call intent and asks for the call permission, and the call starts only when
 * onPermissionGranted runs. Both agreement labels open UserAgreementActivity.
 */
package com.jalvirix.ui.activity.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * 关于我们界面
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built in onClick before the permission request, so onPermissionGranted has an intent to
     * start.
     */
    private Intent callIntent;
    private TextView phoneView, appCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_aboutus);
        CommonUtils.bindBackButton(this);
        phoneView = (TextView) this.findViewById(R.id.phone);
        appCodeView = (TextView) this.findViewById(R.id.app_code);
        phoneView.setOnClickListener(this);
        // setFlags replaces every paint flag with the underline flag alone, so the number looks
        // like a link.
        phoneView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        String versionCode = CommonUtils.getVersionName(this);
        appCodeView.setText(versionCode);



    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Starts the call built by the last phone tap; CALL_PHONE is the only permission this
        // class requests.
        startActivity(callIntent);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.phone://电话
                // ACTION_CALL dials without showing the dialer, which is why CALL_PHONE has to be
                // granted first.
                callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                requestPermissionIfNeeded(Manifest.permission.CALL_PHONE);
                break;
            case R.id.tv_agreementLabel://用户协议
                Intent intent1 = new Intent(this, UserAgreementActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_agreementLabel_green://用户协议
                Intent intent2 = new Intent(this, UserAgreementActivity.class);
                startActivity(intent2);
                break;
        }
    }
}
