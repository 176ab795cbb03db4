/*
 * Shows at most five news items, each with a title, a summary and a picture loaded through
 * ImageLoader, and opens InfoMessageDetailActivity for the tapped item. The constructor builds the
 * display options once and stores them in a field that getView reads for every row. Rows reuse
 * their views through a ViewHolder kept in the view tag. Each binding installs a fresh click
 * listener that captures its item, so the detail screen gets that item's id, page path and agree
 * and share counts.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.ui.activity.user.InfoMessageDetailActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 热门资讯适配器
 */
public class HotInformationAdapter extends BaseAdapter {

    private Context context;
    private List<InfoMessage> infos;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    /**
     * With power-of-two sampling the loader decodes a picture reduced by 2, 4, 8 and so on,
     * stopping before it would become smaller than the target view.
     */
    private com.nostra13.universalimageloader.core.assist.ImageScaleType imageScaleType = com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2;
    private static String TAG = "ZiXunAdapter";

    public HotInformationAdapter(Context context, List<InfoMessage> infos) {
        this.context = context;
        this.infos = infos;
        // Called for its side effect: it assigns imageOptions, which getView needs before the
        // first row is shown. The returned value is not used.
        buildImageOptions(true, imageScaleType);
    }

    @Override
    public int getCount() {
        // Caps the row count at five: 8 items give 5 rows and 3 items give 3. Rows past the fifth
        // are never requested, so getItem and getView only see positions 0 to 4.
        return infos.size() <= 5 ? infos.size() : 5;
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_user_hotinformation, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.touxiang);
            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.infoContent_ll);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so that the click listener below captures the item bound to this row.
        final InfoMessage info = infos.get(position);

        viewHolder.title.setText(info.bsTitle);
        viewHolder.content.setText(info.bsDescription);
        ImageLoader.display(info.bsPicUrl, viewHolder.avatar, imageOptions);
        viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(context, InfoMessageDetailActivity.class);
                intent.putExtra("infoid", info.zid);
                intent.putExtra("h5path", info.bsFileName);
                intent.putExtra("agreecount", info.bsCountOfAgree);
                intent.putExtra("sharecount", info.bsCountOfShare);
                // SINGLE_TOP reuses a detail activity that is already at the top of the task
                // instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        public TextView title;// 资讯标题
        public TextView content;// 资讯摘要
        public ImageView avatar;// 资讯图片
        public LinearLayout contentLayout;// 咨询点击层
    }

    /**
     * Builds options that show ic_loading_img when the URL is empty or loading fails, cache on
     * disk, honour EXIF orientation and fade the picture in over 300 ms. It also stores the result
     * in imageOptions, which is how the constructor's call takes effect.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions(boolean cacheInMemory, com.nostra13.universalimageloader.core.assist.ImageScaleType imageScale) {
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading_img)
                .showImageOnFail(R.drawable.ic_loading_img)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(imageScale)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(cacheInMemory ? Bitmap.Config.RGB_565
                        : Bitmap.Config.RGB_565).build();
        return imageOptions;

    }

}
