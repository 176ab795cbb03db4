package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.PaymentRecord;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * Bills of the patient still to pay, shown after a payment; tapping one reports its position.
 * Rows use the outpatient bill row without its check mark.
 */
public class UnPayAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnUnPayClickListener {
        void onUnPayClick(int position);
    }

    private final LayoutInflater inflater;
    private final List<PaymentRecord> items;
    private OnUnPayClickListener listener;

    public UnPayAdapter(Context context, List<PaymentRecord> items) {
        this.inflater = LayoutInflater.from(context);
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_outpatient_pay_check, parent, false);
            convertView.findViewById(R.id.ic_check).setVisibility(View.GONE);
            convertView.setOnClickListener(this);
        }
        PaymentRecord record = items.get(position);
        convertView.setTag(position);
        ((TextView) convertView.findViewById(R.id.tv_order)).setText(TextUtils.isEmpty(record.orderNo) ? "" : record.orderNo);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(TextUtils.isEmpty(record.itemName) ? "" : record.itemName);
        ((TextView) convertView.findViewById(R.id.tv_doctor_depart)).setText(record.deptName);
        ((TextView) convertView.findViewById(R.id.tv_doctorName)).setText(record.doctorName);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(record.createTime);
        ((TextView) convertView.findViewById(R.id.tv_state)).setText("待缴费");
        ((TextView) convertView.findViewById(R.id.tv_fee)).setText(convertView.getContext().getString(
                R.string.money_rmb, CommonUtils.formatMoney(record.amount + "")));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onUnPayClick((Integer) v.getTag());
        }
    }
}
