/*
 * Binds a list of ListGroup rows to a list view, showing the entries at indexes 1 and 6 of each
 * row's names as its name and amount, with an expandable child layout under each row. The
 * constructor copies the given rows into the adapter's own list, and setItems replaces them and
 * refreshes. Only the row whose position equals selectedPosition shows its child layout, and every
 * other row collapses it. To expand a different row, a caller sets the position and then refreshes
 * the list.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirix.entities.ListGroup;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class GroupItemAdapter extends BaseAdapter {
    private List<ListGroup> items = new ArrayList<ListGroup>();
    private LayoutInflater inflater;
    /**
     * -1 means no row is expanded, since no list position equals it.
     */
    private int selectedPosition = -1;
    private Context context;
    private DisplayMetrics metrics;

    public static class GroupViewHolder {
        TextView nameView;
        TextView amountView;
        LinearLayout childLayout;
    }

    public GroupItemAdapter(Context context, List<ListGroup> items) {
        this.items.addAll(items);
        this.context = context;
        // Screen metrics are read once here and used to measure each child layout against the
        // screen width.
        metrics = this.context.getResources().getDisplayMetrics();
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ListGroup> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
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
        GroupViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.group_item, null);
            viewHolder.childLayout = (LinearLayout) convertView.findViewById(R.id.child_layout);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.amountView = (TextView) convertView.findViewById(R.id.edt_amount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        ListGroup item = items.get(position);
        viewHolder.nameView.setText(item.names.get(1));
        viewHolder.amountView.setText(item.names.get(6));

        LinearLayout child = viewHolder.childLayout;
        // Measures the child at exactly the screen width minus 10 dp; at 1080 px wide and density
        // 3 this is 1080 - 30 = 1050 px. A height spec of 0 is unspecified mode, so the child
        // reports its full natural height.
        int w = View.MeasureSpec.makeMeasureSpec(
                (int) (metrics.widthPixels - (5 + 5) * metrics.density), View.MeasureSpec.EXACTLY);
        child.measure(w, 0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        if (selectedPosition == position) {
            params.bottomMargin = 0;
            child.setVisibility(View.VISIBLE);
        } else {
            // A negative bottom margin equal to the measured height pulls the content that follows
            // up over the hidden child.
            params.bottomMargin = -child.getMeasuredHeight();
            child.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Only stores the position; nothing is redrawn until notifyDataSetChanged is called.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
    }
}
