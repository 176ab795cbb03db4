/*
 * Lists medical cards, each with a fixed card logo, the card number and the hospital name. Tapping
 * a row returns that card to the calling screen as a serializable extra named "medicalCard" with
 * RESULT_OK, then finishes the activity, so the context must be an Activity. cancelAll cancels
 * each call held in the calls map.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.MedicalCard;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCardAdapter extends BaseAdapter {

	private static final String TAG = "MyCardAdapter";
	Activity activity;

	/**
	 * Resolved once per adapter for the FAMILY API type.
	 */
	private PatientApi patientApi = new BaseApi<PatientApi>()
			.resolveApi(BaseApi.ApiType.FAMILY);

	private static final int INVALID_INDEX = -1;

	/**
	 * cancelAll cancels every entry here but leaves the entries in the map.
	 */
	private Map<String, Call> calls = new HashMap<String, Call>();
	Context context;
	/**
	 * 就诊卡数据源
	 */
	List<MedicalCard> cards;

	Handler handler;

	public MyCardAdapter(Context context, List<MedicalCard> cards,
			Handler handler) {
		this.context = context;
		this.cards = cards;
		this.handler = handler;
		// The cast throws ClassCastException unless the context is an Activity.
		this.activity = (Activity) context;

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

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_user_cards, null);
			holder.medicalNum = (TextView) convertView
					.findViewById(R.id.tv_medicalnum);
			holder.logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.hospitalName = (TextView) convertView
					.findViewById(R.id.tv_hospitalname);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.logo.setImageResource(R.drawable.cardtypetwo);
		// cardNum and hospitalName must be non-null, because toString is called on each.
		holder.medicalNum.setText(cards.get(position).cardNum.toString());
		holder.hospitalName.setText(cards.get(position).hospitalName.toString());

		// Captured by the listener below, so each bind returns the card at this position rather
		// than one from an earlier bind of a recycled view.
		MedicalCard card = cards.get(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				LogManager.logDebug(TAG, "单击事件");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("medicalCard", card);
				intent.putExtras(bundle);
				// The result is set before finish so the calling screen receives it.
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		});

		return convertView;

	}

	public void cancelAll() {
		Collection<Call> list = calls.values();
		for (Call httpCall : list) {
			httpCall.cancel();
		}

	}

	/**
	 * Caches one row's views in its tag so recycled rows skip findViewById.
	 */
	static final class ViewHolder {
		TextView hospitalName;
		TextView medicalNum;
		ImageView logo;

	}

}
