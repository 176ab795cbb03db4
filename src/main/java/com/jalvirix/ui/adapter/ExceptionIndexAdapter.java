/*
 * Lists the abnormal indicators of a report, one row per ExceptionIndex showing its project name,
 * check result and comparison value. The adapter holds the caller's list by reference, so
 * addExceptionIndices appends to that same list and then notifies the view. Rows are recycled with
 * a view holder kept in each view's tag.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.ExceptionIndex;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 报告单异常指标列表
 *
 */
public class ExceptionIndexAdapter extends BaseAdapter {

    private static final String TAG = "ExceptionIndexAdapter";
    private Context context;
    private List<ExceptionIndex> exceptionIndices;

    public ExceptionIndexAdapter(Context context,
            List<ExceptionIndex> exceptionReports) {
        super();
        this.context = context;
        // Not copied: the caller and the adapter share one list, and getCount requires it to be
        // non-null.
        this.exceptionIndices = exceptionReports;
    }

    /**
     * Does nothing if either list is null; otherwise appends after the existing items, e.g. 5
     * items plus 3 gives 8 rows.
     */
    public void addExceptionIndices(List<ExceptionIndex> addExIndices) {
        if (exceptionIndices != null && addExIndices != null) {
            exceptionIndices.addAll(addExIndices);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return exceptionIndices.size();
    }

    @Override
    public Object getItem(int position) {
        return exceptionIndices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An indicator carries no id here, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExceptionIndexViewHolder holder = null;
        // The layout is inflated and the three text views looked up only for a new row; recycled
        // rows reuse the holder stored in the tag.
        if (convertView == null) {
            holder = new ExceptionIndexViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_exception_index, null);
            holder.projectNameView = (TextView) convertView
                    .findViewById(R.id.tv_projectName);
            holder.checkResultView = (TextView) convertView
                    .findViewById(R.id.tv_checkResult);
            holder.compValueView = (TextView) convertView
                    .findViewById(R.id.tv_compValue);

            convertView.setTag(holder);
        } else {
            holder = (ExceptionIndexViewHolder) convertView.getTag();
        }

        ExceptionIndex ex = exceptionIndices.get(position);
        holder.projectNameView.setText(ex.projectName);
        holder.checkResultView.setText(ex.checkResult);
        holder.compValueView.setText(ex.compValue);
        return convertView;
    }

    static final class ExceptionIndexViewHolder {
        public TextView projectNameView;
        public TextView checkResultView;
        public TextView compValueView;
    }

}
