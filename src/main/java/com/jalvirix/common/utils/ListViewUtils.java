package com.jalvirix.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 放在 ScrollView 中的 ListView 不能自己滚动，按全部行的高度设置它的高度，以显示所有行。
 * 各页面用不同的名字调用同一个方法。
 */
public class ListViewUtils {

    /**
     * 高度 = 各行测量高度 + 分隔线 + extraHeight，且不小于 minHeight（单位px）。没有 adapter 时不处理。
     */
    public static void setListViewHeight(ListView listView, int extraHeight, int minHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before layout the width is 0, so rows are measured unconstrained; after layout they are
        // capped at the list's width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView inflates every row anew, so the cost grows with getCount.
            View item = adapter.getView(i, null, listView);
            // A row inflated without a parent may lack LayoutParams; these make it measure like a
            // full-width list row.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An unspecified height lets each row report its full content height.
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        // n rows have n - 1 dividers; an empty list adds none.
        totalHeight += listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        // Example: 3 rows of 100px, divider 2, padding 8 + 8, extra 10 gives 300 + 4 + 16 + 10 =
        // 330.
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom() + extraHeight;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // minHeight wins when it is larger, so an empty list still takes at least minHeight.
        params.height = Math.max(totalHeight, minHeight);
        listView.setLayoutParams(params);
    }

    /**
     * Uses no extra height and no minimum.
     */
    public static void adjustHeight(ListView listView) {
        setListViewHeight(listView, 0, 0);
    }

    public static void adjustHeight(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    public static void adjustListHeight(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    public static void fitListViewHeight(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    public static void resizeListView(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    public static void setHeight(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    /** 行展开或收起后重新计算高度. */
    public static void resetScroll(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }

    public static void resetScrollPosition(ListView listView, int extraHeight, int minHeight) {
        setListViewHeight(listView, extraHeight, minHeight);
    }
}
