/*
 * Lists top-level departments by name, and tapping a row opens ChildDepartmentActivity for that
 * department. getView keeps each row's views in a holder stored in its tag. Each bind installs a
 * listener that reports the click to the GrowingIO VdsAgent and then starts the activity, passing
 * the department's did as a string extra.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.entities.Department;
import com.jalvirix.ui.activity.user.ChildDepartmentActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class ChooseDepartmentAdapter extends BaseAdapter{
    private Context context;
    private List<Department> departments;
    protected static final String TAG = "ChooseDepartmentAdapter";
    public ChooseDepartmentAdapter(Context context,
                                   List<Department> departments) {
        this.context = context;
        this.departments = departments;
    }

    @Override
    public int getCount() {

        return this.departments.size();

    }

    @Override
    public Object getItem(int position) {
        // Always null, so row data can only be reached through the list given to the constructor.
        return null;

    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    /**
     * Shared across calls and reassigned at the start of each getView.
     */
    ChooseDepartmentViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        if (convertView == null) {
            holder = new ChooseDepartmentViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_user_choosedepartment, null);

            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.ll_parentDepartment);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.tv_parentDepartment);
            convertView.setTag(holder);
        } else {
            holder = (ChooseDepartmentViewHolder) convertView.getTag();
        }
        // Declared final so the click listener can capture the department bound now; a later
        // rebind of the row installs a new listener for its new department.
        final Department department = departments.get(position);
        holder.titleView.setText(department.name);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(context,
                        ChildDepartmentActivity.class);
                // setFlags replaces all flags rather than adding one. SINGLE_TOP reuses a
                // ChildDepartmentActivity already at the top of the stack instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Appending an empty string turns did into text, so the receiver reads the extra
                // as a String.
                intent.putExtra("did", department.did + "");
                context.startActivity(intent);
               }
        });
        return convertView;
    }

    final static class ChooseDepartmentViewHolder {
        public LinearLayout layout;
        public TextView titleView;
    }

}
