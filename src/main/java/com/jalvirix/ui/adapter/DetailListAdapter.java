/*
 * Lists charge items in rows that expand to show a detail block when their header is tapped, with
 * at most one row open at a time. selectedPosition holds the open row, and getView shows the child
 * layout only for that position. A header click toggles it, redraws, asks ListViewUtils to resize
 * the hosting ListView and then tells the listener if one is set. setItems replaces the contents
 * of the list handed to the constructor.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.entities.ChargeItem;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class DetailListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<ChargeItem> items;
	/**
	 * Stays null until setListener is called; header clicks still toggle rows without it.
	 */
	private OnItemSelectedListener listener;
    private Context context;
    /**
     * Kept so ListViewUtils.adjustHeight can be run on it after each expand or collapse.
     */
    private ListView listView;
	/**
	 * -1 means no row is open; any other value is the position whose child layout is visible.
	 */
	private int selectedPosition = -1;
	
	public interface OnItemSelectedListener{
		void onItemSelected(int position);
	}
	
	public DetailListAdapter(Context context, ArrayList<ChargeItem> items,
            ListView listView) {
		// The list is kept by reference and later cleared and refilled by setItems, so it must be
		// mutable.
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listView = listView;
	}
	
	/**
	 * 设置数据
	 */
	public void setItems(List<ChargeItem> items) {
		// A null argument keeps the current rows; an empty list clears them all.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_detail, null);
			holder = new ViewHolder();
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.relayout_top);
			holder.childLayout = (LinearLayout) convertView.findViewById(R.id.layout_child);
			holder.itemNameView = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.quantityView = (TextView) convertView.findViewById(R.id.tv_quantity);
			holder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
			holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
        if(items.size() > 0){
            ChargeItem entity = items.get(position);
            holder.itemNameView.setText(entity.itemName+"");
            // money_rmb is a format string whose placeholder receives the amount as formatted by
            // CommonUtils.formatMoney.
            String amountStr = String.format(convertView.getContext().getString(R.string.money_rmb),
                    CommonUtils.formatMoney(entity.amount));
            holder.feeView.setText(amountStr);
            holder.nameView.setText(entity.itemName+"");
            holder.quantityView.setText(entity.quantity+"");
            holder.unitView.setText(entity.unit+"");
            holder.priceView.setText("¥"+entity.itemPrice);
        }
		// The click handler reads the row index back from this tag, so it is set on every bind of
		// a recycled header.
		holder.topLayout.setTag(position);
		// Visibility is set both ways on every bind, so a recycled row that was open collapses
		// unless it is the selected position.
		if (selectedPosition == position) {
			holder.childLayout.setVisibility(View.VISIBLE);
		}else {
			holder.childLayout.setVisibility(View.GONE);
		}
		holder.topLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				int pos = (Integer) v.getTag();
				// Example: with selectedPosition at -1, tapping row 2 sets it to 2. Tapping row 2
				// again resets it to -1. Tapping row 4 while row 2 is open moves the open row to
				// 4.
				if (pos == selectedPosition) {
					selectedPosition = -1;
				}else {
					selectedPosition = pos;
				}
				// The redraw applies the new child visibilities first; the ListView height is then
				// adjusted to the changed row sizes.
				notifyDataSetChanged();
                ListViewUtils.adjustHeight(listView);
				if(listener != null){
					listener.onItemSelected(position);
				}
			}
		});
		
		return convertView;
	}

	/**
	 * 设置选择监听器
	 * @param listener
	 */
	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public static class ViewHolder {
		RelativeLayout topLayout;
		LinearLayout childLayout;
		TextView itemNameView;
        TextView feeView;
		TextView nameView;
		TextView quantityView;
		TextView unitView;
		TextView priceView;
	}
}
