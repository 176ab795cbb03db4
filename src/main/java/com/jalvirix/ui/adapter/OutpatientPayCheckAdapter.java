/*
 * Shows outpatient charges as checkable rows and reports taps on a row's check icon or name to a
 * listener, by position. getView binds each PaymentRecord, draws the check icon from its selected
 * flag and tags both tappable views with the row position. The adapter itself is the click handler
 * and reads that tag back. The adapter never changes selected; the icon changes only after the
 * record is updated and the list is redrawn.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.PaymentRecord;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class OutpatientPayCheckAdapter extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater inflater;
	private List<PaymentRecord> items;
	/**
	 * Set only in the constructor and called on every tap, so a non-null listener must be passed
	 * in.
	 */
	private OnItemClickListener listener;
	public OutpatientPayCheckAdapter(Context context, List<PaymentRecord> items,
			OnItemClickListener listener) {
		// The list is kept by reference and setItems clears and refills it, so it must be mutable.
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	/**
	 * 设置数据
	 */
	public void setItems(List<PaymentRecord> items) {
		// A null argument is ignored; an empty list empties the adapter.
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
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
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_outpatient_pay_check, null);
			holder = new ViewHolder();
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.ic_check);
			holder.orderView = (TextView) convertView.findViewById(R.id.tv_order);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.departmentView = (TextView) convertView.findViewById(R.id.tv_doctor_depart);
            holder.doctorNameView = (TextView) convertView.findViewById(R.id.tv_doctorName);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
			holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
        if(items.size() > 0) {
            PaymentRecord entity = items.get(position);
            holder.checkIcon.setImageResource(entity.selected ? R.drawable.chk_ok
                    : R.drawable.chk_no);
            // Both views carry the position as a tag and share this adapter as their click
            // listener, so the single onClick serves every row.
            holder.checkIcon.setTag(position);
            holder.nameView.setTag(position);
            holder.nameView.setOnClickListener(this);
            holder.checkIcon.setOnClickListener(this);
            // A null or empty name or order number shows as empty text; the other fields are set
            // as they come.
            holder.nameView.setText(TextUtils.isEmpty(entity.itemName) ? "" : entity.itemName);
            holder.orderView.setText(TextUtils.isEmpty(entity.orderNo) ? "" : entity.orderNo);
            holder.departmentView.setText(entity.deptName);
            holder.doctorNameView.setText(entity.doctorName);
            holder.timeView.setText(entity.createTime);
            // The amount is turned into a string, formatted by CommonUtils.formatMoney and placed
            // into the money_rmb format string.
            String amountStr = String.format(convertView.getContext().getString(R.string.money_rmb),
                    CommonUtils.formatMoney(entity.amount + ""));
            holder.feeView.setText(amountStr);
        }
		return convertView;
	}

	class ViewHolder {
		ImageView checkIcon;
		TextView orderView;
		TextView nameView;
		TextView departmentView;
        TextView doctorNameView;
		TextView timeView;
		TextView stateView;
		TextView feeView;
	}
	/**
	 * 监听接口
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The Integer tag set in getView gives the row index that is handed to the listener.
		int position = (Integer) v.getTag();
		listener.onItemClick(position);
	}
}
