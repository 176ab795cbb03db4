/*
 * Lists family members with an avatar, a name and a relationship, and enables the relationship
 * view only for "本人". Image options are built once in the constructor. getView recycles rows
 * through a ViewHolder, resets the avatar to the default picture on reuse, then starts loading the
 * member's head-shot URL.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalvirix.common.image.loader.ImageLoader;
import com.jalvirix.entities.FamilyMember;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class RealNameAdapter extends BaseAdapter {
	private static final String TAG = "MyRealNameAdapter";
	private List<FamilyMember> items;
	/**
	 * Built once in the constructor and shared by every avatar load.
	 */
	private DisplayImageOptions displayOptions;
	private Context context;
	private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;


	public RealNameAdapter(Context context,
			List<FamilyMember> items) {
		this.context = context;
		this.items = items;
		// This must run before getView, which passes displayOptions to ImageLoader.
		buildOptions(true, imageScaleType);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// On first use the row is inflated and its three views are stored in a ViewHolder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.real_name_listview_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.btn_real_name);
			holder.nameView = (TextView) convertView.findViewById(R.id.txt_usercenter_username);
            holder.relationView = (TextView) convertView.findViewById(R.id.txt_realationship);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// The reset stops a recycled row from showing the previous member's photo while the
			// new one loads.
			holder.avatar.setImageResource(R.drawable.ic_personage);
		}
		FamilyMember entity = items.get(position);
        ImageLoader.display(entity.headShotUrl, holder.avatar, displayOptions);
		holder.nameView.setText(entity.name);
		holder.relationView.setText(entity.relation);
        // Only the relation "本人" leaves the view enabled; every other value disables it. Both
        // states are set on each bind so recycled rows stay right. relation must be non-null,
        // since equals is called on it.
        if(entity.relation.equals("本人")){
            holder.relationView.setEnabled(true);
        }else{
            holder.relationView.setEnabled(false);
        }
		return convertView;

	}

    /**
     * 配置imageLoader的option
     */
    private DisplayImageOptions buildOptions(boolean isOpenCache, ImageScaleType imageScaleType) {
        // Both an empty URI and a failed load fall back to ic_personage. Images are cached on
        // disk, rotated by EXIF and decoded as RGB_565. No displayer is set here, unlike the fade
        // used for collected items.
        displayOptions = new DisplayImageOptions.Builder()
                // 加载时，默认图片
                .showImageForEmptyUri(R.drawable.ic_personage)
                        // 无效的url时，默认图片
                .showImageOnFail(R.drawable.ic_personage)
                        // 缓存到磁盘的同时，缓存在内存中
                .cacheOnDisk(true)
                        // 缓存到硬盘
                .considerExifParams(true)
                        // 设置图片的解码类型
                .imageScaleType(imageScaleType)
                        // 设置图片的解码配置
                .bitmapConfig(isOpenCache ? android.graphics.Bitmap.Config.RGB_565 : android.graphics.Bitmap.Config.RGB_565)
                .build();
        return displayOptions;
    }

	static final class ViewHolder {
		public ImageView avatar;
		public TextView nameView;
        public TextView relationView;
	}

}
