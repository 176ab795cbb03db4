/*
 * Shows a QR code image whose URL comes from the "qr_url" intent extra, plus a back button that
 * closes the screen. The image is loaded with disk caching, EXIF orientation, no downscaling and a
 * 300 ms fade-in.
 */
package com.jalvirix.ui.activity.records;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class PrintReportActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PrintReportActivity";
    private DisplayImageOptions qrCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_print);
        ImageView qrUrl = (ImageView) findViewById(R.id.img_qr_url);
        findViewById(R.id.backBtn).setOnClickListener(this);

        // With showIndicator true the bitmap uses ARGB_8888; false would use RGB_565, which has
        // half the bytes per pixel and no alpha.
        qrCodeImage = buildQrCode(true, ImageScaleType.NONE_SAFE);
        ImageLoader.display(getQrUrl(), qrUrl, qrCodeImage);
    }

    private String getQrUrl() {
        String qrUrl = getIntent().getStringExtra("qr_url");
        LogManager.logDebug(TAG, " qrUrl : " + qrUrl);
        return qrUrl;
    }

    /**
     * Also stores the options in the qrCodeImage field before returning them, so the assignment in
     * onCreate sets the same object again.
     */
    private DisplayImageOptions buildQrCode(boolean showIndicator, ImageScaleType scaleType) {
        qrCodeImage = new DisplayImageOptions.Builder().cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(scaleType).displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(showIndicator ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565).build();
        return qrCodeImage;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The back button is the only view with this listener, so any other id is ignored.
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }
}
