/*
 * Shows one picture full screen in a zoomable view, loading a thumbnail first when that helps.
 * onCreate reads the "url" and "thumbnail" extras. When the two are equal or the full image is
 * already in the disk cache, it loads the full image at once. Otherwise it loads the thumbnail,
 * shows that bitmap in the zoomable view and then loads the full image. When the full image
 * completes or fails, the zoomable view is pointed at its disk-cache file if one exists, and a
 * progress listener drives the round progress bar meanwhile.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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

public class FullScreenPictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FullScreenPictureActivity";

    private String imageUrl;

    private String thumbnailUrl;

    /**
     * Target of the image loader and the key for cancelDisplayTask. The picture the user zooms is
     * shown in scaleImageView.
     */
    private ImageView imageView;

    private SubsamplingScaleImageView scaleImageView;

    private RoundProgressBar progressBar;

    private DisplayImageOptions displayOptions;

    private DisplayImageOptions thumbnailOptions;

    /**
     * Power-of-two subsampling for the full image, while the thumbnail uses IN_SAMPLE_INT.
     */
    private ImageScaleType sampleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_picture);

        imageUrl = getIntent().getStringExtra("url");
        thumbnailUrl = getIntent().getStringExtra("thumbnail");

        // Both option sets must be built before any load below reads them.
        buildDisplayOptions(true, sampleType);
        buildThumbnailOptions();

        imageView = (ImageView) findViewById(R.id.image);
        scaleImageView = (SubsamplingScaleImageView) findViewById(R.id.scale_image);
        scaleImageView.setOnClickListener(this);

        progressBar = (RoundProgressBar) findViewById(R.id.progress);

        final com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener fullImageListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                // The disk cache is tried even after a failed download, so a copy saved earlier
                // can still be shown. When there is none, the view keeps the thumbnail if one was
                // set.
                loadFromCache(s);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                LogManager.logDebug(TAG, " onLoadingComplete");
                progressBar.setVisibility(View.GONE);
                // The zoomable view is fed from the cache file rather than the decoded bitmap.
                // This relies on cacheOnDisk(true) in displayOptions.
                loadFromCache(s);
            }
        };

        final com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener thumbnailListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                LogManager.logDebug(TAG, "thumbnailCallback onLoadingComplete");
                // The thumbnail fills the zoomable view while the full image is still downloading.
                scaleImageView.setImage(ImageSource.bitmap(bitmap));
                loadFullImage(fullImageListener);
            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // Without a thumbnail the full image is still requested.
                loadFullImage(fullImageListener);
            }
        };

        // When the URL and the thumbnail are the same string, a separate thumbnail request would
        // fetch the same file twice, so it is skipped.
        if (thumbnailUrl.equals(imageUrl) || isCached(imageUrl)) {
            loadFullImage(fullImageListener);
        } else {
            loadThumbnail(thumbnailListener);
        }
    }

    private boolean isCached(String url) {
        // A non-null File from the application's disk cache means this URL was saved before.
        return MyApplication.getDiskCache().get(url) != null;
    }

    private void loadFromCache(String url) {
        File cacheFile = MyApplication.getDiskCache().get(
                url);
        // When there is no cache file, the zoomable view is left unchanged.
        if (cacheFile != null) {
            Uri uri = Uri.fromFile(cacheFile);
            scaleImageView.setImage(ImageSource.uri(uri));
        }
    }

    private void loadThumbnail(com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, thumbnailOptions, listener);
    }

    private void loadFullImage(com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions, listener, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String s, View view, int i, int i1) {
                // Bytes loaded over the total, as a percent: 512 of 2048 gives 25.
                progressBar.setProgress(Math.round(100.0f * i / i1));
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops any loader task bound to imageView, frees the zoomable view's resources and drops
        // posted messages before the activity goes.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
        scaleImageView.recycle();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 构造原图显示配置参数
     */
    private DisplayImageOptions buildDisplayOptions(boolean high, ImageScaleType type) {
        // Disk caching here is what loadFromCache depends on when it reads the saved file after a
        // load.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheOnDisk(true)
                .considerExifParams(true).imageScaleType(type)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(high ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();
        return displayOptions;
    }

    /**
     * 构造缩略图显示配置参数
     */
    private DisplayImageOptions buildThumbnailOptions() {
        // Unlike the full-image options, thumbnails are also kept in memory and show empty_photo
        // when loading fails.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)      //设置图片的缩放类型
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)                 //设置图片的解码配置
                .build();
        return thumbnailOptions;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.scale_image) {
            // Tapping the zoomable picture closes the screen with RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();

        }
    }
}
