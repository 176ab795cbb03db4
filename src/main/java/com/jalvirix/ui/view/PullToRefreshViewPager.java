package com.jalvirix.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quanliucheng.jxrmyy.R;

/**
 * A ViewPager with the pull-to-refresh frame: pulling past the first page refreshes from the
 * start, past the last page from the end.
 */
public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

    public PullToRefreshViewPager(Context context) {
        super(context);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        // Horizontal, so the refresh is a sideways drag beyond the first or last page.
        return Orientation.HORIZONTAL;
    }

    @Override
    protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
        // attrs go to the inner ViewPager so attributes set on this view in XML apply to it.
        ViewPager viewPager = new ViewPager(context, attrs);
        // Fragment page adapters name their pages after the pager's id, so it needs a fixed one.
        viewPager.setId(R.id.refreshable_viewpager);
        return viewPager;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ViewPager pager = getRefreshableView();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the pager is never ready, so no pull starts before pages exist.
        return adapter != null && pager.getCurrentItem() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ViewPager pager = getRefreshableView();
        PagerAdapter adapter = pager.getAdapter();
        // 3 pages: ready only on item 2. With an empty adapter count - 1 is -1, so never ready;
        // with one page both ends are ready.
        return adapter != null && pager.getCurrentItem() == adapter.getCount() - 1;
    }
}
