/*
 * Lists blood types by name and lets the user pick one. Each row shows a type's name, and tapping
 * the row hands that name back to the activity that opened the hosting screen, then closes it. The
 * hosting context has to be an Activity, because the result and finish calls go through it.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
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
import com.jalvirix.entities.BloodType;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class BloodTypeAdapter extends BaseAdapter {

    private Context context;
    private List<BloodType> types;
	
    protected static final String TAG = "BloodTypeAdapter";
    
    /**
     * -1 is the value of Activity.RESULT_OK, so the picked name reaches onActivityResult as a
     * successful result under the "result" extra.
     */
    private static final int NO_RESULT = -1;
    
    Activity activity;

    public BloodTypeAdapter(Context context, List<BloodType> types) {
        this.context = context;
        this.types = types;
        // The cast throws ClassCastException here, at construction, when the context is not an
        // Activity.
        activity = ((Activity) context);
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads entries straight from the list instead.
        return null;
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
            // A row is inflated only when no recycled view is offered. Its holder is stored as the
            // tag so reused rows skip the view lookups.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_user_bloodtype, null);
            viewHolder.container = (LinearLayout) convertView
                    .findViewById(R.id.ll_childDepartment);
            viewHolder.typeName = (TextView) convertView
                    .findViewById(R.id.tv_childDepartment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BloodType type = types.get(position);
        viewHolder.typeName.setText(type.name);
        // Each binding installs a new listener that captures this row's name, so a recycled row
        // never returns a name from an earlier position.
        final String name = type.name;
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", name);
                // setResult has to come before finish so the result is delivered as the activity
                // closes.
                activity.setResult(NO_RESULT,returnIntent);
                activity.finish();
            }
        });
        return convertView;
    }

    static final class ViewHolder {
        public LinearLayout container;// 容器
        public TextView typeName;// 分组name
    }


}
