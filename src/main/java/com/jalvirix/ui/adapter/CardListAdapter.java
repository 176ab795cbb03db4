package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.BoundCard;

import java.util.List;

import com.quanliucheng.jxrmyy.R;

/**
 * The patient's cards at the hospital (type, number, hospital), the chosen one highlighted, in
 * the row CardGridAdapter uses for medical cards.
 */
public class CardListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BoundCard> cards;
    /**
     * -1 means no card is highlighted. Any position outside the list also highlights nothing,
     * because no row's position equals it.
     */
    private int selectedPosition = -1;

    public CardListAdapter(Context context, List<BoundCard> cards) {
        this.inflater = LayoutInflater.from(context);
        this.cards = cards;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws every visible row, so the old row loses its highlight and the new one gains it.
     */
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
        // Ids are positions, so a row's id changes when cards are added or removed ahead of it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its inflated layout. Every text and the selected state are rebound
        // below, so nothing from the card it showed before remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.seedoctor_card_item, parent, false);
        }
        BoundCard card = cards.get(position);
        ((TextView) convertView.findViewById(R.id.tv_cardName)).setText(card.cardTypeName);
        ((TextView) convertView.findViewById(R.id.tv_cardNumber)).setText(card.cardNo);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(card.hospitalName);
        // As in CardGridAdapter, the highlight is the selected state of the row's first child.
        ((ViewGroup) convertView).getChildAt(0).setSelected(selectedPosition == position);
        return convertView;
    }
}
