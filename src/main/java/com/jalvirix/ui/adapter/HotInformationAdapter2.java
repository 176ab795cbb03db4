/*
 * Shows each HotInfoEntity as a row with its title and content, and opens
 * InfoMessageDetailActivity when the row's content area is tapped. The list is held by reference,
 * so its size at each getCount call decides the row count. The context must be an Activity,
 * because the constructor casts it and clicks use it to start the detail screen.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.entities.HotInfoEntity;
import com.jalvirix.ui.activity.user.InfoMessageDetailActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class HotInformationAdapter2 extends BaseAdapter {
	protected static final String TAG = "HotInformationAdapter";
	private static final int INVALID_POSITION = -1;
	private Context context;
	private List<HotInfoEntity> items;
	 Activity activity ;

	public HotInformationAdapter2(Context context, List<HotInfoEntity> items) {
		this.context = context;
		this.items = items;
		// Throws ClassCastException for any context that is not an Activity.
		this.activity =(Activity) context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HotInfoViewHolder holder;

		if (convertView == null) {
			holder = new HotInfoViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_user_hotinformation, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.infoContentLayout = (LinearLayout) convertView
					.findViewById(R.id.infoContent_ll);
			convertView.setTag(holder);
		}else
			holder = (HotInfoViewHolder) convertView.getTag();
		
		
		HotInfoEntity entity = items.get(position);

		holder.title.setText(entity.title);
		holder.content.setText(entity.content);
		// A fresh listener is set on every bind, so a recycled row captures the position it now
		// shows rather than the one it was created for.
		holder.infoContentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				// Reports the click to the GrowingIO agent first, then shows a toast with the row
				// position and opens the detail screen without passing the entity.
				VdsAgent.onClick(this, v);
				ToastUtils.showToastText(activity, "点击了"+position, 1);
				
				Intent intent = new Intent(activity, InfoMessageDetailActivity.class);
				// SINGLE_TOP reuses the detail activity if it is already on top of the stack
				// instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	final static class HotInfoViewHolder {
		public TextView title;
		public TextView content;
		public LinearLayout infoContentLayout;
	}

}
