/*
 * Static wrappers around the shared Universal Image Loader singleton. Overloads that take an
 * ImageView call displayImage to bind the image to that view, while overloads without a view call
 * loadImage and deliver the bitmap only through the listener. stop, clearMemoryCache and
 * cancelDisplay forward to the loader's matching controls. The loader must be initialized before
 * any of these calls.
 */
package com.jalvirix.common.loader.image;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class ImageLoaderUtils {

    /**
     * 通过ImageView 盛装获取到的网络图片
     */
    public static void display(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /**
     * The given options replace the loader's default display options for this call only.
     */
    public static void display(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public static void display(String uri, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, listener);
    }

    /**
     * 通过监听器来加载网络图片
     */
    public static void display(String uri, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(uri, listener);
    }

    public static void display(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(uri, options, listener);
    }

    /**
     * 直接指定图片的宽和高 ，去显示图片
     */
    public static void display(String uri, ImageSize targetImageSize, ImageLoadingListener listener) {
        // The bitmap is decoded toward the given size and handed to the listener, because there is
        // no view to size it from.
        ImageLoader.getInstance().loadImage(uri, targetImageSize, listener);
    }

    public static void display(String uri, ImageSize targetImageSize,
        DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(uri, targetImageSize, options, listener);
    }

    public static void display(String uri, ImageSize targetImageSize,
        DisplayImageOptions options, ImageLoadingListener listener,
        ImageLoadingProgressListener progressListener) {
        ImageLoader.getInstance().loadImage(uri, targetImageSize, options, listener,
            progressListener);
    }

    public static void display(String uri, ImageView imageView,
        DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    public static void display(String uri, ImageView imageView,
        DisplayImageOptions options, ImageLoadingListener listener,
        ImageLoadingProgressListener progressListener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener,
            progressListener);
    }

    /**
     * Stops the loader's running and pending tasks.
     */
    public static void stop() {
        ImageLoader.getInstance().stop();
    }

    /**
     * Clears only the in-memory cache; the disk cache is left unchanged.
     */
    public static void clearMemoryCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Cancels any pending display bound to this view, so a late result is not set on it, for
     * example after a list row is reused.
     */
    public static void cancelDisplay(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }
}
