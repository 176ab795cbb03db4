package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.OutpatientBill;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * Outpatient bills already paid; tapping one reports its position. Rows use the outpatient bill
 * row without its check mark.
 */
public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnHistoryClickListener {
        void onHistoryClick(int position);
    }

    private final LayoutInflater inflater;
    private final List<OutpatientBill> items;
    private OnHistoryClickListener listener;

    public HistoryAdapter(Context context, List<OutpatientBill> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Replaces the rows with the given bills; the list passed to the constructor is refilled.
     */
    public void setItems(List<OutpatientBill> bills) {
        if (bills != items) {
            items.clear();
            items.addAll(bills);
        }
        notifyDataSetChanged();
    }

    public void setOnHistoryClickListener(OnHistoryClickListener listener) {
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_outpatient_pay_check, parent, false);
            convertView.findViewById(R.id.ic_check).setVisibility(View.GONE);
            convertView.setOnClickListener(this);
        }
        OutpatientBill bill = items.get(position);
        convertView.setTag(position);
        ((TextView) convertView.findViewById(R.id.tv_order)).setText(TextUtils.isEmpty(bill.orderNo) ? "" : bill.orderNo);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(TextUtils.isEmpty(bill.itemName) ? "" : bill.itemName);
        ((TextView) convertView.findViewById(R.id.tv_doctor_depart)).setText(bill.deptName);
        ((TextView) convertView.findViewById(R.id.tv_doctorName)).setText(bill.doctorName);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(bill.createTime);
        ((TextView) convertView.findViewById(R.id.tv_state)).setText("已缴费");
        ((TextView) convertView.findViewById(R.id.tv_fee)).setText(convertView.getContext().getString(
                R.string.money_rmb, CommonUtils.formatMoney(bill.amount + "")));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onHistoryClick((Integer) v.getTag());
        }
    }
}
