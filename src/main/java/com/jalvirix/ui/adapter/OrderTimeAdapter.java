/*
 * Lists bookable time slots with a morning or afternoon label, the slot's time text and a "full"
 * marker, on alternating row backgrounds. No view holder is used, so the three text views are
 * looked up on every bind.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.HealthMetric;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class OrderTimeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<HealthMetric> timeSlots;

	public OrderTimeAdapter(Context context, List<HealthMetric> timeSlots) {
		this.context = context;
		this.timeSlots = timeSlots;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return timeSlots.size();
	}

	@Override
	public Object getItem(int position) {
		return timeSlots.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the slot's typeCode, so an item-click id argument carries that code, not the
		// row index.
		return timeSlots.get(position).typeCode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_order_time, null);
		}
		HealthMetric bookEntity = timeSlots.get(position);
		TextView dateView = (TextView) convertView
				.findViewById(R.id.tv_time_quantum);
		TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
		TextView stateView = (TextView) convertView
				.findViewById(R.id.tv_order_full);
		// A sortOrder of 1 reads as morning; every other value, including 0, reads as afternoon.
		dateView.setText(bookEntity.sortOrder==1? R.string.am
                    : R.string.pm);
		timeView.setText(bookEntity.typeName);
		// A level of 0 marks the slot full. Any other level sets empty text, which also clears a
		// recycled row.
		stateView.setText(bookEntity.level == 0 ? context
                    .getString(R.string.order_full) : "");
		// Even positions (0, 2, 4…) get the first background and odd positions get the selector.
		if (position%2==0) {
			convertView.setBackgroundResource(R.drawable.list_item_order_tiem_sel);
		}else {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		}
		return convertView;
	}
}
