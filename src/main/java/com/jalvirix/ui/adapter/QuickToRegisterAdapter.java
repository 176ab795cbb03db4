package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.entities.QuickToRegisterEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * Doctors registered with before, for registering again: photo, name, rank, hospital and
 * department, and the doctor's counts. Rows use DoctorAdapter's doctor row; the list itself
 * handles the tap.
 */
public class QuickToRegisterAdapter extends BaseAdapter {

    private final Context context;
    private final List<QuickToRegisterEntity> entities;

    public QuickToRegisterAdapter(Context context, List<QuickToRegisterEntity> entities) {
        this.context = context;
        this.entities = entities;
    }

    /**
     * null is ignored. The list passed to the constructor is appended to, so it must be
     * modifiable, and the caller sees it grow.
     */
    public void appendData(List<QuickToRegisterEntity> more) {
        if (more != null) {
            entities.addAll(more);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doctor, parent, false);
            // Hidden once at inflation. Nothing shows it again, so recycled rows stay without it.
            convertView.findViewById(R.id.tv_order).setVisibility(View.GONE);
        }
        // Hospital and department joined by a space: "A" and "B" give "A B", only "A" gives "A ",
        // only "B" gives "B".
        QuickToRegisterEntity entity = entities.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(entity.doctorname);
        ((TextView) convertView.findViewById(R.id.tv_rank)).setText(entity.doctorrank);
        ((TextView) convertView.findViewById(R.id.tv_good_at)).setText(
                (TextUtils.isEmpty(entity.hospitalname) ? "" : entity.hospitalname + " ")
                        + (TextUtils.isEmpty(entity.departmentname) ? "" : entity.departmentname));
        ((TextView) convertView.findViewById(R.id.tv_order_count)).setText(
                context.getString(R.string.order_count, entity.countofreghistory));
        ((TextView) convertView.findViewById(R.id.tv_value_count)).setText(
                context.getString(R.string.value, entity.countofreview));
        ((TextView) convertView.findViewById(R.id.tv_attention_count)).setText(
                context.getString(R.string.attention_count, entity.countofcollection));
        // Loaded on every bind, so a recycled row's photo is replaced by this doctor's.
        ImageLoader.loadImage(entity.doctorphoto, (ImageView) convertView.findViewById(R.id.img_ic), context);
        return convertView;
    }
}
