package com.jalvirix.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose items sit side by side in one scrolling row. It is a ListView with a single row: a
 * HorizontalScrollView holding the views of the given adapter. getAdapter returns that adapter,
 * and a tap on an item reaches the item click listener with the item's position.
 */
public class HorizontalListView extends ListView {

    private ListAdapter itemAdapter;
    private final RowAdapter rowAdapter = new RowAdapter();
    /**
     * Changes in the item adapter are relayed to the one-row adapter so the row is rebuilt.
     */
    private final DataSetObserver itemObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rowAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            rowAdapter.notifyDataSetInvalidated();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        setDivider(null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its later changes no longer rebuild this view.
        if (itemAdapter != null) {
            itemAdapter.unregisterDataSetObserver(itemObserver);
        }
        itemAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(itemObserver);
        }
        // ListView always holds rowAdapter, even for a null adapter, which then gives zero rows.
        super.setAdapter(rowAdapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return itemAdapter;
    }

    /**
     * The row itself is not an item; taps on items are reported by their own views.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Returning false means the row itself never fires item clicks; items report through
        // onItemTapped.
        return false;
    }

    private void onItemTapped(View view, int position) {
        OnItemClickListener listener = getOnItemClickListener();
        if (listener != null && itemAdapter != null) {
            listener.onItemClick(this, view, position, itemAdapter.getItemId(position));
        }
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row or none: an empty or missing item adapter shows nothing.
            return itemAdapter == null || itemAdapter.getCount() == 0 ? 0 : 1;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // The only view type is this scroll row, so a convertView is always one made below.
            HorizontalScrollView scroll = (HorizontalScrollView) convertView;
            LinearLayout row;
            if (scroll == null) {
                scroll = new HorizontalScrollView(parent.getContext());
                scroll.setHorizontalScrollBarEnabled(false);
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                scroll.addView(row);
            } else {
                row = (LinearLayout) scroll.getChildAt(0);
            }
            int count = itemAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // The child at i is offered for reuse. If the adapter returns another view, it
                // replaces the child at i.
                View recycled = i < row.getChildCount() ? row.getChildAt(i) : null;
                View item = itemAdapter.getView(i, recycled, row);
                if (item != recycled) {
                    if (recycled != null) {
                        row.removeViewAt(i);
                    }
                    row.addView(item, i);
                }
                final int index = i;
                // Listeners are set on every bind, so indexes follow the adapter's current order.
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemTapped(v, index);
                    }
                });
            }
            // Extra children are dropped when the list shrinks. With 5 children and count 3, index
            // 3 is removed twice.
            while (row.getChildCount() > count) {
                row.removeViewAt(count);
            }
            return scroll;
        }
    }
}
