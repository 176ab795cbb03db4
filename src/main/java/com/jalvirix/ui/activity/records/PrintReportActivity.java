package com.jalvirix.ui.activity.records;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.a.d_2;
import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * Shows the QR code image whose URL arrives in the "qr_url" extra.
 */
public class PrintReportActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PrintReportActivity";
    private c_2 qrCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_print);
        ImageView qrUrl = (ImageView) findViewById(R.id.img_qr_url);
        findViewById(R.id.backBtn).setOnClickListener(this);

        qrCodeImage = buildQrCode(true, d_2.NONE_SAFE);
        ImageLoader.display(getQrUrl(), qrUrl, qrCodeImage);
    }

    private String getQrUrl() {
        String qrUrl = getIntent().getStringExtra("qr_url");
        LogManager.logDebug(TAG, " qrUrl : " + qrUrl);
        return qrUrl;
    }

    /**
     * showIndicator picks ARGB_8888 over RGB_565. This also assigns the field, so it and the
     * return value are the same object.
     */
    private c_2 buildQrCode(boolean showIndicator, d_2 scaleType) {
        qrCodeImage = new c_2.a_2().d(true).e(true)
                .a(scaleType).a(new b_2(300)).a(showIndicator ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565).d();
        return qrCodeImage;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }
}
