/*
 * Lists sub-area departments as single TextView rows and highlights the one whose did equals
 * selectedId. setSelectedId changes the highlight and redraws, and getItemId reports each
 * department's did.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.Department;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class SubAreaAdapter extends BaseAdapter {
    private Context context;
    private List<Department> departments;
    /**
     * Starts at 0, so a department whose did is 0 is drawn as selected until setSelectedId is
     * called.
     */
    private int selectedId;
    private LayoutInflater inflater;
    private int backgroundResId;

    public SubAreaAdapter(Context context, List<Department> departments, int bkg_id){
        this.context = context;
        this.departments = departments;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Background used for rows that are not selected.
        this.backgroundResId = bkg_id;
    }

    public void setSelectedId(int selectedId){
        this.selectedId = selectedId;
        notifyDataSetChanged();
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
        return departments.get(position).did;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView = view;
        // The item layout's root must be a TextView, because getView casts the row itself to
        // TextView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_area_sub, null);

        }
        Department department = departments.get(i);
        // Both branches set selection, background and text colour, so a recycled row never keeps
        // the other state. Selected rows use list_item and the theme colour; other rows use the
        // constructor's background and the default text colour.
        if(selectedId == department.did) {
            convertView.setSelected(true);
            convertView.setBackgroundResource(R.drawable.list_item);
            ((TextView) convertView).setTextColor(context.getResources()
                     .getColor(R.color.main_theme_color));
        }else{
            convertView.setSelected(false);
            convertView.setBackgroundResource(this.backgroundResId);
            ((TextView) convertView).setTextColor(context.getResources()
                    .getColor(R.color.main_text_color_def));
        }
            ((TextView) convertView).setText(department.departmentName);
        return convertView;
    }
}
