/*
 * Lists hospital departments held as string maps, showing for each the value under the key
 * "bsDepartName". The caller supplies the row layout and the id of the text view inside it, so one
 * adapter can serve different layouts. The department list is held by reference.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 *
 * 科室adapter
 *
 */
public class HospitalDepartmentAdapter extends BaseAdapter {
    private static final String TAG = "HospitalDepartmentAdapter";

    private Context context;
    private List<Map<String, String>> departments;
    /**
     * Layout inflated for each new row; it must contain a TextView whose id is textViewId.
     */
    private int layoutResId;
    private int textViewId;

    public HospitalDepartmentAdapter(
            Context context,
            List<Map<String, String>> departments,
            int resource,
            int textViewResourceId) {
        super();
        this.context = context;
        this.departments = departments;
        this.layoutResId = resource;
        this.textViewId = textViewResourceId;
    }

    @Override
    public int getCount() {
        return departments.size();
    }

    @Override
    public Object getItem(int position) {
        return departments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HospitalDepartmentViewHolder holder = null;
        if (convertView == null) {
            // Inflated only for a fresh row; the text view is looked up once and cached on the
            // tag.
            convertView = LayoutInflater.from(context).inflate(this.layoutResId, null);
            holder = new HospitalDepartmentViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(textViewId);

            convertView.setTag(holder);
        } else {
            holder = (HospitalDepartmentViewHolder) convertView.getTag();
        }

        // Items are stored as maps, so the cast is unchecked; a map without the "bsDepartName" key
        // yields null from get.
        Map<String, String> temp = (Map<String, String>) getItem(position);
        String deptname = temp.get("bsDepartName");
        holder.nameView.setText(deptname);
        return convertView;
    }

    static class HospitalDepartmentViewHolder {
        TextView nameView;
    }

}
