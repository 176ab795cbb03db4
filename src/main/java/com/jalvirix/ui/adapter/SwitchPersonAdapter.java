/*
 * Shows each string in a list as one text row, reusing rows through a tag holder.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class SwitchPersonAdapter extends BaseAdapter {

    private Context context;

    private List<String> names;

    /**
     * The list is kept by reference, not copied, so later changes show up after a data-changed
     * notification.
     */
    public SwitchPersonAdapter(Context context, List<String> names){
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PersonHolder holder=null;
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_switch_person, null);
            holder=new PersonHolder();
            holder.nameView=(TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }else{
            holder=(PersonHolder)convertView.getTag();
        }

        if(names.size()>0){
            // A null entry in names throws here. The size check only guards the empty case, and
            // getView is not called when the count is zero.
            holder.nameView.setText(names.get(position).toString());
        }
        return convertView;
    }

    class PersonHolder{
        TextView nameView;
    }
}
