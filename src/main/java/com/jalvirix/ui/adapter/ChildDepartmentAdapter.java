/*
 * Lists child departments by name, one row per Department in the list passed in. getView reuses a
 * holder stored in each row's tag. It also sets a click listener on the row layout that only
 * reports the click to the GrowingIO VdsAgent.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.entities.Department;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class ChildDepartmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list; getCount reads its size on every call.
     */
    private List<Department> departments;
    protected static final String TAG = "ChildDepartmentAdapter";

    public ChildDepartmentAdapter(Context context, List<Department> departments) {
        this.context = context;
        this.departments = departments;
    }

    @Override
    public int getCount() {
        return this.departments.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must read departments through their own
        // list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A shared field that is reset on each getView call; it holds only the holder of the row bound
     * last.
     */
    ChildDepartmentViewHolder holder;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        // A new row gets its holder stored as the tag; for a recycled row the tag is read back,
        // which assumes every convertView came from this layout.
        if (convertView == null) {
            holder = new ChildDepartmentViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_user_childdepartment, null);

            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.ll_childDepartment);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tv_childDepartment);
            convertView.setTag(holder);
        } else {
            holder = (ChildDepartmentViewHolder) convertView.getTag();
        }
        Department department = departments.get(position);
        holder.titleView.setText(department.name);
        // A fresh listener is set on each bind, replacing the one left from the row's previous
        // position.
        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
        return convertView;
    }

    final static class ChildDepartmentViewHolder {
        public LinearLayout layout;
        public TextView titleView;
    }

}
