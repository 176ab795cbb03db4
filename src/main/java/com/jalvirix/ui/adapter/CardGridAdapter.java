/*
 * Shows medical cards in a grid and highlights one chosen card. getView fills each item with a
 * label for the card type, the card number and the creation time. It sets the selected state on
 * the item's first child only at selectedPosition, and setSelectedPosition stores a new position
 * and redraws every item.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirix.entities.MedicalCard;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class CardGridAdapter extends BaseAdapter {
    private List<MedicalCard> cards = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * -1 means no card is highlighted.
     */
    private int selectedPosition = -1;
    private static final String emptyTag = "";

    public CardGridAdapter(Context context, List<MedicalCard> cards) {
        // Keeps the caller's list object in place of the empty default, so later changes to that
        // list show up after notifyDataSetChanged.
        this.cards = cards;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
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
        // Ids come from the card's mid, so two cards that share a mid report the same id.
        return cards.get(position).mid;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView = view;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.seedoctor_card_item, null);
        }
        // A cardtype of 1 shows the medical card label and every other value shows the inpatient
        // card label.
        MedicalCard card = cards.get(i);
        LinearLayout llTime = (LinearLayout) convertView
                .findViewById(R.id.ll_time);
        TextView tvCardName = (TextView) convertView
                .findViewById(R.id.tv_cardName);
        TextView tvCardNumber = (TextView) convertView
                .findViewById(R.id.tv_cardNumber);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        //修改卡的 Name
        tvCardName
                .setText(card.cardtype == 1 ? R.string.medical_card : R.string.inpatient_card);
        tvCardNumber.setText(card.cardNum);
        tvTime.setText(card.createTime);

        //selected 卡的背景色
        if (selectedPosition == i) {
            ViewGroup vg = (ViewGroup) convertView;
            vg.getChildAt(0).setSelected(true);
        } else {
            ViewGroup vg = (ViewGroup) convertView;
            vg.getChildAt(0).setSelected(false);
        }
        return convertView;
    }

}
