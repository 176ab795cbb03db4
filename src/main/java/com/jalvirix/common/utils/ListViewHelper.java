package com.jalvirix.common.utils;

import android.widget.ListView;

/**
 * 设置好 adapter 后，按全部行（含页脚）撑开 ListView 的高度，见 ListViewUtils.
 */
public class ListViewHelper {

    /**
     * Identical to ListViewUtils.setListViewHeight; it must run after the adapter is set, or
     * nothing changes.
     */
    public static void setup(ListView listView, int extraHeight, int minHeight) {
        ListViewUtils.setListViewHeight(listView, extraHeight, minHeight);
    }
}
