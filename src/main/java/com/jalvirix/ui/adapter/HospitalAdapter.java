/*
 * Lists hospitals, one row per Hospital with logo, name, level, type and an optional district.
 * setHospitals only swaps the list reference, so the caller must notify afterwards for the view to
 * rebind. getView loads each logo through ImageLoader.loadImageWithError with a hospital
 * placeholder and hides the district line when no district is known.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.Hospital;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * Adapter to display Hospitals
 * 
 * 
 */
public class HospitalAdapter extends BaseAdapter {

	private Context context;
	private List<Hospital> hospitals;

	public HospitalAdapter(Context context, List<Hospital> hospitals) {
		this.context = context;
		this.hospitals = hospitals;
	}

	/**
	 * 请在调用notify方法之前调用此
	 */
	public void setHospitals(List<Hospital> hospitalsTemp) {
		// Replaces the reference without notifying, so rows keep showing old data until
		// notifyDataSetChanged is called.
		this.hospitals = hospitalsTemp;
	}

	@Override
	public int getCount() {
		// Logs the size on every call the view makes.
		LogManager.logDebug("HospitalAdapter", " get count : "
				+ hospitals.size());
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
		View view = convertView;
		HospitalViewHolder holder;

		// A position at or past the end returns null instead of indexing the list.
		if (position >= hospitals.size()) {
			view = null;
			return view;
		}

		Hospital hosp = (Hospital) this.getItem(position);

		if (view == null) {
			view = View.inflate(context, R.layout.item_hospital, null);

			holder = new HospitalViewHolder();
			holder.logoView = (ImageView) view.findViewById(R.id.ic_hospital);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.gradeView = (TextView) view.findViewById(R.id.tv_grade);
			holder.typeView = (TextView) view.findViewById(R.id.tv_type);
			holder.districtView = (TextView) view.findViewById(R.id.tv_district);

			view.setTag(holder);
		} else {
			holder = (HospitalViewHolder) view.getTag();
		}

		// ic_load_hospital is passed as the drawable for a failed logo load.
		ImageLoader.loadImageWithError(context,
						hosp.logo, holder.logoView,
				R.drawable.ic_load_hospital
		);

		holder.nameView.setText(hosp.name);
		holder.gradeView.setText(hosp.level);
		holder.typeView.setText(hosp.type);

		// An empty district or the literal text "null" hides the view; the text is cleared too, so
		// a recycled row carries no old district.
		if (TextUtils.isEmpty(hosp.districtName)
				|| hosp.districtName.equals("null")) {
			holder.districtView.setVisibility(View.GONE);
			holder.districtView.setText("");
		} else {
			// Visibility is set on both branches because a recycled row may have been hidden
			// earlier.
			holder.districtView.setVisibility(View.VISIBLE);
			holder.districtView.setText(hosp.districtName);
		}

		return view;
	}

	static class HospitalViewHolder {

		TextView nameView;

		TextView gradeView;

		TextView typeView;

		TextView districtView;

		ImageView logoView;

	}
}
