/*
 * Lists physical-exam reports with abnormal indicators, one row per HealthyDocExceptionReport
 * showing date, hospital name and department name. The report list is shared with the caller;
 * addReports appends to it and notifies the view. Each row caches its three text views in a holder
 * on its tag, so recycled rows skip the lookups.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.HealthyDocExceptionReport;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 体检异常指标报告单
 *
 */
public class HealthyDocExceptionReportAdapter extends BaseAdapter {
    private static final String TAG = "HealthyDocExceptionReportAdapter";

    private Context context;
    private List<HealthyDocExceptionReport> reports;

    public HealthyDocExceptionReportAdapter(Context context,
                                   List<HealthyDocExceptionReport> reports) {
        super();
        this.context = context;
        // Held by reference; getCount requires it to be non-null.
        this.reports = reports;
    }

    /**
     * No-op when either list is null; e.g. 10 reports plus 10 more gives 20 rows after the notify.
     */
    public void addReports(List<HealthyDocExceptionReport> addExReports) {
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
        // The position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HealthyDocExceptionReportViewHolder holder = null;
        // The layout is inflated and its child views cached only for a fresh row.
        if (convertView == null) {
            holder = new HealthyDocExceptionReportViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_healthydoc_exceptionreport, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.hospitalNameView = (TextView) convertView
                    .findViewById(R.id.tv_hospitalName);
            holder.deptNameView = (TextView) convertView
                    .findViewById(R.id.tv_deptName);

            convertView.setTag(holder);
        } else {
            holder = (HealthyDocExceptionReportViewHolder) convertView.getTag();
        }

        HealthyDocExceptionReport report = reports.get(position);
        holder.dateView.setText(report.date);
        holder.hospitalNameView.setText(report.hospitalName);
        holder.deptNameView.setText(report.deptName);
        return convertView;
    }

    static final class HealthyDocExceptionReportViewHolder {
        public TextView dateView;
        public TextView hospitalNameView;
        public TextView deptNameView;
    }
}
