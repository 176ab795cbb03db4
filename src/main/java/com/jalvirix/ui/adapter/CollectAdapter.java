/*
 * Shows a list of collected entries, each row with a title, a description and a remote picture.
 * The constructor keeps the caller's list and builds the image options once. getView then inflates
 * or reuses a row, fills its three views from the entry at that position, and passes the picture
 * URL to ImageLoader with those shared options. addItems appends to the same list and refreshes
 * the view, so rows are only ever added through it.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalvirix.common.image.loader.ImageLoader;
import com.jalvirix.entities.MyCollectEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 自定义适配器
 * 
 */
public class CollectAdapter extends BaseAdapter {
	private static final String TAG = "MycollectAdapter";
	/**
	 * This is the list given to the constructor, not a copy, so rows appended by addItems are also
	 * seen by anyone else holding it.
	 */
	private List<MyCollectEntity> items;
    /**
     * Set once by buildOptions in the constructor and reused for every row's image load.
     */
    private DisplayImageOptions displayOptions;
	private Context context;
    /**
     * Images are decoded subsampled by powers of two, which keeps large pictures small in memory
     * at some cost in sharpness.
     */
    private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2; 

	public CollectAdapter(Context context,
			List<MyCollectEntity> items) {
		this.context = context;
		this.items = items;
        // This must run before any getView call, because getView passes displayOptions straight to
        // ImageLoader.
        buildOptions(true, imageScaleType);
	}

	/**
	 * 为适配器添加数据
	 * 
	 * @param items
	 */
	public void addItems(List<MyCollectEntity> items) {
        // If either list is null, nothing happens, so an adapter built with a null list cannot
        // gain rows here.
        if(this.items != null && items != null){
            this.items.addAll(items);
            // After addAll, the notify makes the list view re-read getCount and draw the new rows.
            notifyDataSetChanged();
        }
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not a stable id of the entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no row can be recycled, so one is inflated and its views are
		// looked up once. They are kept in a ViewHolder set as the row's tag, so later reuse skips
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_collect_listview_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.iconView = (ImageView) convertView
					.findViewById(R.id.btn_usercenter_usericon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // Every bound view is set on each call, because a recycled row still shows the previous
        // entry's text and image.
        MyCollectEntity entity = items.get(position);
        holder.titleView.setText(entity.bsTitle);
        holder.contentView.setText(entity.bsDescription);
        ImageLoader.display(entity.bsPicUrl, holder.iconView, displayOptions);
		return convertView;
	}

    static final class ViewHolder {
        public TextView titleView;
        public TextView contentView;
        public ImageView iconView;
    }
    /**
     * 配置imageLoader的option
     */
    private DisplayImageOptions buildOptions(boolean isOpenCache, ImageScaleType imageScaleType) {
        // Both an empty URI and a failed load show the loading drawable. Images are cached on
        // disk, rotated by their EXIF data, decoded as RGB_565 (two bytes per pixel) and faded in
        // over 300 ms. The options are stored in the field as well as returned.
        displayOptions = new DisplayImageOptions.Builder()
                                                        // 加载时，默认图片
                                                        .showImageForEmptyUri(R.drawable.ic_loading_img)
                                                        // 无效的url时，默认图片
                                                        .showImageOnFail(R.drawable.ic_loading_img)
                                                        // 缓存到磁盘的同时，缓存在内存中
                                                        .cacheOnDisk(true)
                                                        // 缓存到硬盘
                                                        .considerExifParams(true)
                                                        // 设置图片的解码类型
                                                        .imageScaleType(imageScaleType)
                                                        .displayer(new FadeInBitmapDisplayer(300))
                                                        // 设置图片的解码配置
                                                        .bitmapConfig(isOpenCache ? android.graphics.Bitmap.Config.RGB_565 : android.graphics.Bitmap.Config.RGB_565)
                                                        .build();
                return displayOptions;
        }
}
