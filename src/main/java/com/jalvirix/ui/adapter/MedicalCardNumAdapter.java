/*
 * Shows each medical card's number in a row inflated from a layout resource chosen by the caller.
 * Rows are reused through a holder stored as the view's tag, so each new row looks up its text
 * view only once.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.MedicalCard;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 就诊卡号 适配器
 */
public class MedicalCardNumAdapter extends BaseAdapter {
    private List<MedicalCard> cards;
    private Context context;
    int layoutRes;

    /**
     * The resource passed here must contain a TextView with id item_tv, because getView casts that
     * view and sets the card number on it.
     */
    public MedicalCardNumAdapter(Context context, int resource, List<MedicalCard> cards) {
        this.context = context;
        this.cards = cards;
        layoutRes = resource;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);
            holder.cardNumView = (TextView) convertView.findViewById(R.id.item_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.cardNumView.setText(cards.get(position).cardNum);

        return convertView;
    }


    static class ViewHolder {
        public TextView cardNumView;
    }
}
