/*
 * Lists health articles with a title, a description and a picture. The constructor builds one
 * Universal Image Loader DisplayImageOptions set. getView passes those options, with each item's
 * bsPicUrl, to the app's ImageLoader.display, and rows keep their views in a holder stored in the
 * tag. appendItems adds later pages to the same list and redraws.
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

import com.jalvirix.common.image.loader.ImageLoader;
import com.jalvirix.entities.InfoMessage;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class DiscoverHealthAdapter extends BaseAdapter {
    private static final String TAG = "DiscoverHeathItemAdapter";

    private Context                             context;
    private List<InfoMessage> items;

    /**
     * Decodes images downsampled by a power of two, which trades some sharpness for less memory.
     */
    private com.nostra13.universalimageloader.core.assist.ImageScaleType scaleType    = com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2;
    /**
     * Package-visible and filled once by buildDisplayOptions in the constructor; every row reuses
     * it.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions                       displayOptions;

    public DiscoverHealthAdapter(Context context, List<InfoMessage> items) {
        this.context = context;
        this.items = items;
        buildDisplayOptions(true, scaleType);
    }

    /**
     * Ignores a null page or a null backing list; otherwise appends in order and redraws.
     */
    public void appendItems(List<InfoMessage> items){
        if(this.items != null && items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();

    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DiscoverHealthViewHolder holder;
        // A new row gets a holder in its tag; a recycled row reads the holder back instead of
        // searching the view tree again.
        if (convertView == null) {
            holder = new DiscoverHealthViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_dicscoer_heath_listitem, null);

            holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
            holder.contentView =(TextView) convertView.findViewById(R.id.tv_content);

            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.btn_usercenter_usericon);
            convertView.setTag(holder);
        } else {
            holder = (DiscoverHealthViewHolder) convertView.getTag();
        }

        final InfoMessage infoMessage =  items.get(position);
        holder.titleView.setText(infoMessage.bsTitle);
        holder.contentView.setText(infoMessage.bsDescription);

        // Runs on every bind, so a recycled row's image view receives the current item's URL.
        ImageLoader.display(infoMessage.bsPicUrl, holder.iconView, displayOptions);

        return convertView;
    }

    /**
     * Builds the options, stores them in displayOptions and also returns them. An empty URI shows
     * ic_loading_img, images are cached on disk, EXIF orientation is applied, and bitmaps use
     * RGB_565, two bytes per pixel with no alpha.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildDisplayOptions(boolean isResetImg, com.nostra13.universalimageloader.core.assist.ImageScaleType scaleType) {
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading_img)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(scaleType)
                .bitmapConfig(isResetImg ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();
        return displayOptions;
    }

    final static class DiscoverHealthViewHolder {
        public ImageView iconView;
        public TextView  titleView;
        public TextView  contentView;
    }
}
