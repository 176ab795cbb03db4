package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.a.d_2;
import com.b.a.b.c_2;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.RoundProgressBar;
import com.quanliucheng.jxrmyy.R;

import java.io.File;

/**
 * Shows one picture full screen, zoomable: a thumbnail is loaded first as a placeholder, then the
 * full image; the zoom view is fed from the loader's disk cache file.
 */
public class FullScreenPictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FullScreenPictureActivity";

    private String imageUrl;

    private String thumbnailUrl;

    private ImageView imageView;

    private SubsamplingScaleImageView scaleImageView;

    private RoundProgressBar progressBar;

    private c_2 displayOptions;

    private c_2 thumbnailOptions;

    private d_2 sampleType = d_2.IN_SAMPLE_POWER_OF_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_picture);

        imageUrl = getIntent().getStringExtra("url");
        thumbnailUrl = getIntent().getStringExtra("thumbnail");

        buildDisplayOptions(true, sampleType);
        buildThumbnailOptions();

        imageView = (ImageView) findViewById(R.id.image);
        scaleImageView = (SubsamplingScaleImageView) findViewById(R.id.scale_image);
        scaleImageView.setOnClickListener(this);

        progressBar = (RoundProgressBar) findViewById(R.id.progress);

        final com.b.a.b.f.d_2 fullImageListener = new com.b.a.b.f.d_2() {
            @Override
            public void a(String s, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void a(String s, View view, com.b.a.b.a.b_2 failReason) {
                progressBar.setVisibility(View.GONE);
                // On failure as well as on success the file cache is tried, so a copy downloaded
                // earlier can still be shown.
                loadFromCache(s);
            }

            @Override
            public void a(String s, View view, Bitmap bitmap) {
                LogManager.logDebug(TAG, " onLoadingComplete");
                progressBar.setVisibility(View.GONE);
                loadFromCache(s);
            }
        };

        final com.b.a.b.f.d_2 thumbnailListener = new com.b.a.b.f.d_2() {
            @Override
            public void a(String s, View view, Bitmap bitmap) {
                LogManager.logDebug(TAG, "thumbnailCallback onLoadingComplete");
                // The thumbnail bitmap fills the zoom view at once, and only then is the full
                // image requested, so the two loads never run in parallel.
                scaleImageView.setImage(ImageSource.a(bitmap));
                loadFullImage(fullImageListener);
            }
        };

        // The thumbnail is skipped when it is the same URL or the full image is already in the
        // disk cache. thumbnailUrl must be non-null, since equals is called on it.
        if (thumbnailUrl.equals(imageUrl) || isCached(imageUrl)) {
            loadFullImage(fullImageListener);
        } else {
            loadThumbnail(thumbnailListener);
        }
    }

    private boolean isCached(String url) {
        return MyApplication.getImageLoader().a(url) != null;
    }

    private void loadFromCache(String url) {
        File cacheFile = MyApplication.getImageLoader().a(
                url);
        // With no cache file the zoom view keeps whatever it already shows.
        if (cacheFile != null) {
            Uri uri = Uri.fromFile(cacheFile);
            scaleImageView.setImage(ImageSource.a(uri));
        }
    }

    private void loadThumbnail(com.b.a.b.f.a_2 listener) {
        com.b.a.b.d_2.a().a(thumbnailUrl, imageView, thumbnailOptions, listener);
    }

    private void loadFullImage(com.b.a.b.f.a_2 listener) {
        com.b.a.b.d_2.a().a(imageUrl, imageView, displayOptions, listener, new com.b.a.b.f.b_2() {
            @Override
            public void a(String s, View view, int i, int i1) {
                // Converts bytes loaded to a percentage, e.g. 150 of 600 gives 25; i1 of 0 gives
                // NaN, which Math.round turns into 0.
                progressBar.setProgress(Math.round(100.0f * i / i1));
            }
        });
    }

    @Override
    public void onDestroy() {
        // The pending load on imageView is cancelled, the zoom view is released, and posted work
        // is dropped so nothing touches views after destroy.
        com.b.a.b.d_2.a().b(imageView);
        scaleImageView.a();
        handler2.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 构造原图显示配置参数
     */
    private c_2 buildDisplayOptions(boolean high, d_2 type) {
        displayOptions = new c_2.a_2()
                .c(R.drawable.empty_photo)
                .d(true)
                .e(true).a(type)
                .a(new com.b.a.b.c.b_2(300))
                .a(high ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .d();
        return displayOptions;
    }

    /**
     * 构造缩略图显示配置参数
     */
    private c_2 buildThumbnailOptions() {
        thumbnailOptions = new c_2.a_2()
                .c(R.drawable.empty_photo)
                .d(R.drawable.empty_photo)
                .b(true).a(d_2.IN_SAMPLE_INT)      //设置图片的缩放类型
                .a(new com.b.a.b.c.b_2(300))
                .d(true)
                .e(true)
                .a(Bitmap.Config.RGB_565)                 //设置图片的解码配置
                .d();
        return thumbnailOptions;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // Only a tap on the zoom view closes the screen, reporting RESULT_OK to the caller.
        if (id == R.id.scale_image) {
            setResult(Activity.RESULT_OK);
            finish();

        }
    }
}
