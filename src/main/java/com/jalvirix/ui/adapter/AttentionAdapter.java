/*
 * Backs a list of followed doctors. Each row shows a photo loaded asynchronously through
 * ImageLoader and four text fields copied from a MyAttentionEntity. The list given to the
 * constructor is kept by reference, so appendAttentions grows that same list and then asks the
 * view to redraw. Rows are recycled through a ViewHolder stored as the view tag, so child views
 * are looked up once per inflated row.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.entities.MyAttentionEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class AttentionAdapter extends BaseAdapter {
	
	private static final String TAG = "MyAttentionAdapter";

	private Context context;
	/**
	 * Held by reference, not copied: getCount, getItem and getView all read this list, and
	 * appendAttentions adds to it in place.
	 */
	private List<MyAttentionEntity> attentions;

	/**
	 * Built once in the constructor and shared by every row's image load.
	 */
	com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    /**
     * Power-of-two subsampling passed to buildOptions, so large photos are decoded at reduced
     * sizes such as 1/2 or 1/4 to save memory.
     */
    private com.nostra13.universalimageloader.core.assist.ImageScaleType sampleSize = com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2;
	
	public AttentionAdapter(Context context, List<MyAttentionEntity> attentions) {
		this.context = context;
		this.attentions = attentions;
		
        // sampleSize already holds its value here because field initializers run before the
        // constructor body.
        displayOptions = buildOptions(true, sampleSize);
	}

    /**
     * Returns without change or redraw when either list is null. Entries are appended as given,
     * with no duplicate check.
     */
    public void appendAttentions(List<MyAttentionEntity> list) {

        if (attentions == null || list == null) {
            return;
        }

        attentions.addAll(list);
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		
		return attentions.size();
	}

	@Override
	public Object getItem(int position) {
		
		return attentions.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The position doubles as the id, since the entries carry no id used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Only a new row is inflated and has its children looked up. A recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_myattention, null);
			holder.doctorPhoto = (ImageView) convertView.findViewById(R.id.iv_doctorphoto);
			holder.doctorName = (TextView) convertView.findViewById(R.id.tv_doctorname);
			holder.doctorRank = (TextView) convertView.findViewById(R.id.tv_doctorrank);
			holder.departmentName = (TextView) convertView.findViewById(R.id.tv_departmentname);
			holder.hospitalName = (TextView) convertView.findViewById(R.id.tv_hospitalname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MyAttentionEntity attention = attentions.get(position);
		
		// The load is asynchronous. An empty URI or a failed load shows the personage drawable set
		// in displayOptions.
		ImageLoader.display(attention.doctorphoto, holder.doctorPhoto, displayOptions);

		holder.doctorName.setText(attention.doctorname);
		holder.doctorRank.setText(attention.doctorrank);
		holder.departmentName.setText(attention.departmentname);
		holder.hospitalName.setText(attention.hospitalname);
		
		return convertView;
	}

    private void initDefaultOptions() {
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_personage)
                .showImageForEmptyUri(R.drawable.ic_personage).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Options enable disk caching but not memory caching, honour EXIF orientation, use the given
     * scale type and fade images in over 300 ms.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildOptions(boolean useRgb565, com.nostra13.universalimageloader.core.assist.ImageScaleType sampleType) {
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_personage)
                .showImageOnFail(R.drawable.ic_personage).cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(sampleType).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565).build();
        return options;
    }
	
	/**
	 * Caches one row's five child views so rebinding a recycled row skips findViewById.
	 */
	static final class ViewHolder{
		public ImageView doctorPhoto;
		public TextView doctorName;
		public TextView doctorRank;
		public TextView departmentName;
		public TextView hospitalName;
	}

}
