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

    /**
     * position is the bill's index in the adapter's list.
     */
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
        // Passing the adapter's own list would empty it at clear() before addAll, so that list is
        // kept as it is. The caller's list must be modifiable.
        if (bills != items) {
            items.clear();
            items.addAll(bills);
        }
        // Refreshes even when the same list is passed, so setItems(sameList) redraws after changes
        // made in place.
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
        OutpatientBill bill = items.get(position);
        // Every row here shows the state "已缴费". The adapter is the row's click listener and
        // forwards the tapped position.
        return billRow(inflater, convertView, parent, this, position, bill.orderNo, bill.itemName,
                bill.deptName, bill.doctorName, bill.createTime, "已缴费", bill.amount);
    }

    /**
     * The outpatient bill row without its check mark, tagged with its position; UnPayAdapter binds
     * its rows here too.
     */
    static View billRow(LayoutInflater inflater, View convertView, ViewGroup parent,
            View.OnClickListener listener, int position, String orderNo, String itemName,
            String deptName, String doctorName, String createTime, String state, double amount) {
        // The listener is set only once, when the row is inflated. The position tag set on every
        // bind tells onClick which bill a recycled row now shows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_outpatient_pay_check, parent, false);
            convertView.findViewById(R.id.ic_check).setVisibility(View.GONE);
            convertView.setOnClickListener(listener);
        }
        // The amount is turned into text before formatting, e.g. 12.5 becomes "12.5". Empty order
        // numbers and item names show as "".
        convertView.setTag(position);
        ((TextView) convertView.findViewById(R.id.tv_order)).setText(TextUtils.isEmpty(orderNo) ? "" : orderNo);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(TextUtils.isEmpty(itemName) ? "" : itemName);
        ((TextView) convertView.findViewById(R.id.tv_doctor_depart)).setText(deptName);
        ((TextView) convertView.findViewById(R.id.tv_doctorName)).setText(doctorName);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(createTime);
        ((TextView) convertView.findViewById(R.id.tv_state)).setText(state);
        ((TextView) convertView.findViewById(R.id.tv_fee)).setText(convertView.getContext().getString(
                R.string.money_rmb, CommonUtils.formatMoney(amount + "")));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is always the Integer that billRow set on this row.
            listener.onHistoryClick((Integer) v.getTag());
        }
    }
}
