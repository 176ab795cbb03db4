package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvirix.entities.PaymentRecord;

import java.util.List;

/**
 * Bills of the patient still to pay, shown after a payment; tapping one reports its position.
 * Rows are HistoryAdapter's bill rows.
 */
public class UnPayAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * position is the record's index in the adapter's list.
     */
    public interface OnUnPayClickListener {
        void onUnPayClick(int position);
    }

    private final LayoutInflater inflater;
    private final List<PaymentRecord> items;
    private OnUnPayClickListener listener;

    public UnPayAdapter(Context context, List<PaymentRecord> items) {
        this.inflater = LayoutInflater.from(context);
        // The list is kept as given. Changes to it show after notifyDataSetChanged.
        this.items = items;
    }

    public void setOnUnPayClickListener(OnUnPayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentRecord record = items.get(position);
        // HistoryAdapter's bill row with the state "待缴费". This adapter is the row's click
        // listener.
        return HistoryAdapter.billRow(inflater, convertView, parent, this, position, record.orderNo,
                record.itemName, record.deptName, record.doctorName, record.createTime, "待缴费", record.amount);
    }

    @Override
    public void onClick(View v) {
        // The listener is read at each tap, so it can be set after the rows are shown. Taps are
        // ignored while it is null.
        if (listener != null) {
            listener.onUnPayClick((Integer) v.getTag());
        }
    }
}
