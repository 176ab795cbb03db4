/*
 * Row holder for list adapters that inflates a layout once, stores itself in the root view's tag,
 * and caches child lookups by id. get reuses the holder found on a recycled view and updates its
 * position, or inflates a new one. The helper setters return the holder for chaining. The image
 * setters load through the universal image loader with options built once per holder.
 */
package com.jalvirix.ui.gallery.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanliucheng.jxrmyy.R;

public class ViewHolder {

    /**
     * Caches findViewById results by view id; an id that was not found is stored as null and
     * looked up again on the next call.
     */
    private final SparseArray<View> views;
    private View convertView;
    // 设置默认的图片配置
    private DisplayImageOptions imageOptions;

    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this.position = position;
        this.views = new SparseArray<>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent,
                false);
        // Storing the holder in the tag is what lets get recover it when the adapter passes this
        // view back as convertView.
        convertView.setTag(this);
    }

    /**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            // convertView must have been created by this class, or the tag is not a ViewHolder;
            // layoutId is ignored here, so recycled views must share one layout.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        return holder;
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * 根据控件的Id得到对应的控件
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }

        // 方便操作多种View类型
        @SuppressWarnings("unchecked")
        T t = (T) view;
        // The cast is unchecked, so asking for the wrong View subtype fails with
        // ClassCastException at the caller's assignment.
        return t;
    }

    //============================辅助方法=======================================

    /**
     * 设置文本
     */
    public ViewHolder setText(int viewId, String text) {
        TextView tv = findView(viewId);
        tv.setText(text);
        return this;
    }

    /**
     * 设置是否可见
     */
    public ViewHolder setVisible(int viewId, boolean visiable) {
        View view = findView(viewId);
        // Hiding uses INVISIBLE, so the view keeps its space in the layout.
        view.setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = findView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    /**
     * 使用默认配置设置默认图片
     */
    public ViewHolder setDrawableImage(int viewId, String imageDrawableName) {
        // Wraps the drawable name in the loader's drawable scheme, so it loads like any other URI
        // with the shared options.
        String url = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.DRAWABLE.wrap(imageDrawableName);
        ImageLoader.getInstance().displayImage(url,
                (ImageView) findView(viewId), getImageOptions());
        return this;
    }

    public ViewHolder setImageFile(int viewId, String imagePath) {
        String url = "file://" + imagePath;
        ImageLoader.getInstance().displayImage(url,
                (ImageView) findView(viewId), getImageOptions());
        return this;
    }

    public int getPosition() {
        return position;
    }

    /**
     * 设置图片的配置
     */
    private DisplayImageOptions getImageOptions() {
        // Built on first use and reused for every image this holder loads; RGB_565 takes 2 bytes
        // per pixel, half of ARGB_8888.
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.empty_photo)
                            // 设置图片下载期间显示的图片
                    .cacheInMemory(true)
                            // 设置下载的图片是否缓存在内存中
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                            // 设置图片的缩放方式
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                            // 设置图片的解码配置
                    .build();
        }
        return imageOptions;
    }
}
