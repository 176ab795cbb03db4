/*
 * Lists reports that have abnormal indicators, one row per ExceptionReport showing a count title
 * and a thumbnail. The constructor builds one set of image display options into displayOptions,
 * and getView passes them to ImageLoader.display for every row. The report list is shared with the
 * caller; addReports appends to it and notifies the view.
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
import com.jalvirix.entities.ExceptionReport;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 异常指标报告单
 *
 */
public class ExceptionReportAdapter extends BaseAdapter {
    private static final String TAG = "ExceptionReportAdapter";

    private Context context;
    private List<ExceptionReport> reports;
    /**
     * Shared by every row; set by buildDisplayOptions during construction and not changed
     * afterward.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    /**
     * Builds options that show ic_loading_img for an empty URI, cache on disk, honour EXIF
     * orientation, fade images in over 300 ms and decode as RGB_565; the result is both stored in
     * displayOptions and returned.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildDisplayOptions(boolean isRecycle,
            com.nostra13.universalimageloader.core.assist.ImageScaleType scaletype) {
        // 显示图片的配置
        Bitmap.Config bm = Bitmap.Config.RGB_565;
        if (isRecycle) {
            bm = Bitmap.Config.RGB_565;
        }

        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading_img)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(scaletype)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(bm).build();
        return displayOptions;
    }

    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor passes it to buildDisplayOptions, even though it is declared after that method.
     */
    private com.nostra13.universalimageloader.core.assist.ImageScaleType scaleType = com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2;

    public ExceptionReportAdapter(Context context,
            List<ExceptionReport> reports) {
        super();
        this.context = context;
        this.reports = reports;

        // Must run before any getView call, since getView reads displayOptions.
        buildDisplayOptions(true, scaleType);
    }

    /**
     * Ignored when either list is null; otherwise the new reports follow the existing ones.
     */
    public void addReports(List<ExceptionReport> addExReports) {
        if (reports != null && addExReports != null) {
            reports.addAll(addExReports);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ExceptionReportViewHolder holder = null;
        if (convertView == null) {
            holder = new ExceptionReportViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_exception_report, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.btn_usercenter_usericon);

            convertView.setTag(holder);
        } else {
            holder = (ExceptionReportViewHolder) convertView.getTag();
        }

        ExceptionReport report = reports.get(position);
        // The title embeds the count, e.g. a numOfExItems of 3 gives "有3项异常指标".
        holder.titleView.setText("有" + report.numOfExItems + "项异常指标");

        ImageLoader.display(report.smallImageUrl,
                holder.imageView, displayOptions);

        return convertView;
    }

    static final class ExceptionReportViewHolder {
        public TextView titleView;
        public ImageView imageView;
    }
}
