package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.a.d_2;
import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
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
	private List<MyCollectEntity> items;
    private c_2 displayOptions;
	private Context context;
    private d_2 imageScaleType = d_2.IN_SAMPLE_POWER_OF_2; 

	public CollectAdapter(Context context,
			List<MyCollectEntity> items) {
		this.context = context;
		this.items = items;
        // Sets up displayOptions before any row is bound.
        buildOptions(true, imageScaleType);
	}

	/**
	 * 为适配器添加数据
	 * 
	 * @param items
	 */
	public void addItems(List<MyCollectEntity> items) {
        // Ignores a null batch; the existing list must be mutable.
        if(this.items != null && items != null){
            this.items.addAll(items);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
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
    private c_2 buildOptions(boolean isOpenCache, d_2 imageScaleType) {
        displayOptions = new c_2.a_2()
                                                        // 加载时，默认图片
                                                        .c(R.drawable.ic_loading_img)
                                                        // 无效的url时，默认图片
                                                        .d(R.drawable.ic_loading_img)
                                                        // 缓存到磁盘的同时，缓存在内存中
                                                        .d(true)
                                                        // 缓存到硬盘
                                                        .e(true)
                                                        // 设置图片的解码类型
                                                        .a(imageScaleType)
                                                        .a(new b_2(300))
                                                        // 设置图片的解码配置
                                                        .a(isOpenCache ? android.graphics.Bitmap.Config.RGB_565 : android.graphics.Bitmap.Config.RGB_565)
                                                        .d();
                return displayOptions;
        }
}
