package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.RelationShip;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * The relationship picker: tapping a relationship returns its name under "result" with RESULT_OK
 * to the Activity hosting the list, then closes it. The context must be that Activity.
 */
public class PersonRelationAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<RelationShip> relations;

    public PersonRelationAdapter(Context context, List<RelationShip> relations) {
        // A context that is not an Activity throws ClassCastException here.
        this.activity = (Activity) context;
        this.relations = relations;
    }

    @Override
    public int getCount() {
        return relations.size();
    }

    @Override
    public Object getItem(int position) {
        return relations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_user_bloodtype, parent, false);
        }
        // Captured anew on every bind, so a recycled row's listener returns the name that row
        // shows now.
        final String name = relations.get(position).name;
        ((TextView) convertView.findViewById(R.id.tv_childDepartment)).setText(name);
        // Only the ll_childDepartment area reacts to taps, not the rest of the row.
        convertView.findViewById(R.id.ll_childDepartment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // A null name is put as a null "result" extra.
                result.putExtra("result", name);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
        return convertView;
    }
}
