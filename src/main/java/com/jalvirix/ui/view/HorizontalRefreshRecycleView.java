/*
 * Embeds a HorizontalCalendarView in the pull-to-refresh base so the calendar strip can be pulled
 * sideways. The base obtains the inner view from createRefreshableView, and it asks
 * isReadyForPullStart and isReadyForPullEnd whether a pull may begin. Both checks read the
 * calendar's adapter and its LinearLayoutManager positions, then compare the edge of the first or
 * last child with the calendar's left or right edge. addItemDecoration and setAdapter cast the
 * refreshable view back to HorizontalCalendarView and forward the call to it.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quanliucheng.jxrmyy.R;

import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.HorizontalLayoutManager;

public class HorizontalRefreshRecycleView extends PullToRefreshBase {

    /**
     * Always true, so the debug lines in both visibility checks always log.
     */
    final boolean enabled = true;
    final String logTag = "RefreshRecycleView";

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        // The inner view is built through createCalendarView, so a subclass can supply its own
        // calendar without overriding this base hook.
        return createCalendarView(context, attrs);
    }

    public HorizontalRefreshRecycleView(Context context) {
        super(context);
    }

    public HorizontalRefreshRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalRefreshRecycleView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public HorizontalRefreshRecycleView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        // A horizontal pull direction is why the readiness checks below compare left and right
        // edges rather than top and bottom.
        return Orientation.HORIZONTAL;
    }

    protected HorizontalCalendarView createCalendarView(Context context, AttributeSet attributeSet) {
        HorizontalCalendarView calendarView = new HorizontalCalendarView(context);
        // Gives the inner calendar a fixed resource id so it can be found by id like any other
        // view in the hierarchy.
        calendarView.setId(R.id.recycleview);
        return calendarView;
    }

    /**
     * 设置ItemDecoration
     * @param decor
     */
    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        // This cast holds because createCalendarView declares HorizontalCalendarView as its return
        // type.
        HorizontalCalendarView recyclerView = (HorizontalCalendarView) getRefreshableView();
        recyclerView.addItemDecoration(decor);
    }

    /**
     * 设置adapter
     * @param adapter
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        HorizontalCalendarView recyclerView = (HorizontalCalendarView) getRefreshableView();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // A pull from the end may start only when the last item is on screen and not clipped on
        // the right.
        return isLastItemVisible();
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull from the start may start only when the first item is on screen and not clipped on
        // the left.
        return isFirstItemVisible();
    }

    /**
     *
     *
     * This function will test to see if the last child of the RecyclerView is visible or not. If it is then it will return
     * true, false otherwise.
     *
     */
    private boolean isLastItemVisible() {

        final HorizontalCalendarView listView = (HorizontalCalendarView) getRefreshableView();
        final RecyclerView.Adapter adapter = listView.getAdapter();

        // With no adapter or no items there is nothing to scroll, so a pull is allowed at once.
        if (null == adapter || adapter.getItemCount() == 0) {
            if (this.enabled) Log.d(logTag, "isLastItemVisible. Empty View.");
            return true;
        } else {

            final int lastItemPosition = adapter.getItemCount() - 1;
            final int lastVisiblePosition = getLastVisiblePosition();

            if (enabled)
                Log.d(logTag,
                        "isLastItemVisible. Last Item Position: " + lastItemPosition + " Last Visible Pos: " + lastVisiblePosition);

            // getChildAt counts attached children, not adapter positions, so the last child's
            // index is the last visible position minus the first. For example, with 20 items,
            // first visible 15 and last visible 19, child 4 is checked, and the pull is allowed
            // only if its right edge does not pass the calendar's right edge.
            if (lastVisiblePosition >= lastItemPosition){
                int lastItem = lastVisiblePosition-getFirstVisiblePosition();
                View child = listView.getChildAt(lastItem);
                if (child != null) {
                    return child.getRight() <= listView.getRight();
                }
            }
            // Reached when the last item is not laid out, its child is missing, or its right edge
            // is cut off.
            return false;
        }
    }

    private int getFirstVisiblePosition(){
        final HorizontalCalendarView listView = (HorizontalCalendarView) getRefreshableView();
        HorizontalLayoutManager layoutManager = listView.getLayoutManager();
        if(layoutManager instanceof LinearLayoutManager){
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        // Without a LinearLayoutManager both position helpers fall back to 0, which makes the
        // start check treat the list as showing its first item.
        return 0;
    }

    private int getLastVisiblePosition(){
        final HorizontalCalendarView listView = (HorizontalCalendarView) getRefreshableView();
        HorizontalLayoutManager layoutManager = listView.getLayoutManager();
        if(layoutManager instanceof LinearLayoutManager){
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return 0;
    }

    /**
     * This function will test to see if the first child of the RecyclerView is visible or not. If it is then the function
     * will return true.
     *
     * @return true if the Listview is showing the first list item.
     */
    private boolean isFirstItemVisible() {

        final HorizontalCalendarView listView = (HorizontalCalendarView) getRefreshableView();
        final RecyclerView.Adapter adapter = listView.getAdapter();

        if (null == adapter || adapter.getItemCount() == 0) {
            if (this.enabled) Log.d(logTag, "isFirstItemVisible. Empty View.");
            return true;
        } else if (getFirstVisiblePosition() <= 0) {
            final View firstVisibleChild = listView.getChildAt(0);
            if (firstVisibleChild != null) {
                // Child 0 is the leftmost attached child. The pull is allowed only if its left
                // edge lies at or right of the calendar's left edge.
                return firstVisibleChild.getLeft() >= listView.getLeft();
            }
        }

        return false;
    }
}
