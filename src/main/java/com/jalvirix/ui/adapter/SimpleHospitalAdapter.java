/*
 * Shows only hospital names, one row per Hospital, in a layout chosen by the caller. The layout
 * must contain a TextView with id item_tv, which receives each name. The hospital list is held by
 * reference.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.Hospital;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 医院名字显示
 * 
 */
public class SimpleHospitalAdapter extends BaseAdapter {

	/**
	 * Caller-supplied row layout, inflated once per fresh row.
	 */
	int layoutResId;

	public SimpleHospitalAdapter(Context context, int id, List<Hospital> hospitals) {
		this.context = context;
		// The caller's list is kept, not copied, so changes to it show after the view is notified.
		this.hospitals = hospitals;
		layoutResId  = id;
	}

	private Context context;
	private List<Hospital> hospitals;

	@Override
	public int getCount() {
		return hospitals.size();
	}

	@Override
	public Object getItem(int position) {
		return hospitals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleHospitalViewHolder holder = null;
		// The layout is inflated and the name view cached only when no recycled row is given.
		if (convertView == null) {
			holder = new SimpleHospitalViewHolder();
			convertView = LayoutInflater.from(context).inflate(layoutResId, null);
			holder.textView = (TextView) convertView.findViewById(R.id.item_tv);
			convertView.setTag(holder);
		} else {
			holder = (SimpleHospitalViewHolder) convertView.getTag();
		}

		Hospital h = hospitals.get(position);
		holder.textView.setText(h.name);

		return convertView;
	}

	static class SimpleHospitalViewHolder {
		public TextView textView;
	}
}
