/*
 * Lists the abnormal indicators of a physical-exam report, one row per HealthyDocExceptionIndex
 * showing its project name and check result. The adapter keeps the caller's list by reference;
 * addIndices appends to that list and notifies the view. Rows are recycled through a holder saved
 * in each view's tag.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.HealthyDocExceptionIndex;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 体检报告单异常指标列表
 *
 */
public class HealthyDocExceptionIndexAdapter extends BaseAdapter {

    private static final String TAG = "HealthyDocExceptionIndexAdapter";
    private Context context;
    private List<HealthyDocExceptionIndex> indices;

    public HealthyDocExceptionIndexAdapter(Context context,
                                  List<HealthyDocExceptionIndex> exceptionReports) {
        super();
        this.context = context;
        // Shared, not copied; getCount needs it to be non-null.
        this.indices = exceptionReports;
    }

    /**
     * A null on either side leaves the rows unchanged; otherwise the new indices follow the
     * existing ones.
     */
    public void addIndices(List<HealthyDocExceptionIndex> addIndices) {
        if (indices != null && addIndices != null) {
            indices.addAll(addIndices);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return indices.size();
    }

    @Override
    public Object getItem(int position) {
        return indices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since an index carries none here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HealthyDocExceptionIndexViewHolder holder = null;
        // Only a new row is inflated and searched for its two text views; recycled rows take the
        // holder from the tag.
        if (convertView == null) {
            holder = new HealthyDocExceptionIndexViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_healthydoc_exceptionindex, null);
            holder.projectNameView = (TextView) convertView
                    .findViewById(R.id.tv_projectName);
            holder.checkResultView = (TextView) convertView
                    .findViewById(R.id.tv_checkResult);

            convertView.setTag(holder);
        } else {
            holder = (HealthyDocExceptionIndexViewHolder) convertView.getTag();
        }

        HealthyDocExceptionIndex ex = indices.get(position);
        holder.projectNameView.setText(ex.projectName);
        holder.checkResultView.setText(ex.checkResult);
        return convertView;
    }

    static final class HealthyDocExceptionIndexViewHolder {
        public TextView projectNameView;
        public TextView checkResultView;
    }
}
