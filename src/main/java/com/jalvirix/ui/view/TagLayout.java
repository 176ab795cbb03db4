/*
 * Lays out child views left to right and wraps them onto a new row when the next one would pass
 * the right padding, like tags in a flow. Children come from a BaseAdapter. setAdapter registers
 * an observer, and every data change rebuilds all children through refreshViews, which also binds
 * each child's click to its item position. onMeasure and onLayout walk the children with the same
 * wrap rule and spacing, so rows break at the same children in both passes. The spacing is read
 * once from XML attributes in init.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.res.Styleable;
import com.jalvirix.common.log.LogManager;

/**
 * 标签流式布局
 * Function:
 * 1.复用Adapter，类似于ListView的功能
 *
 */
public class TagLayout extends ViewGroup {

    /**
     * The defaults are raw pixels, used when the attributes are absent.
     */
    private static final int DEFAULT_VERTICAL_SPACING = 26; //标签的垂直间隔
    private static final int DEFAULT_HORIZONTAL_SPACING = 32; //标签的水平间隔

    private int verticalSpacing;
    private int horizontalSpacing;
    private BaseAdapter adapter;
    private String logTag = "TagLayout";
    private OnItemClickListener itemClickListener;
    private AdapterObserver adapterObserver;

    public interface OnItemClickListener {
        public void onItemClick(ViewGroup parent, int position);
    }

    public TagLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Also works with the null attrs from the one-argument constructor, in which case both
        // spacings fall back to the defaults.
        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.TagLayout);
        try {
            // Index 0 holds the vertical spacing and index 1 the horizontal spacing within
            // Styleable.TagLayout. The finally block recycles the array even if reading fails.
            verticalSpacing = array.getDimensionPixelSize(0, DEFAULT_VERTICAL_SPACING);
            horizontalSpacing = array.getDimensionPixelSize(1, DEFAULT_HORIZONTAL_SPACING);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogManager.logDebug(logTag, "---onMeasure---widthMeasureSpec:----" + widthMeasureSpec + "---------heightMeasureSpec:-----" + heightMeasureSpec);

        // Under an exact width spec this is that width, and it is the limit every row is wrapped
        // against.
        int widthSize = resolveSize(0, widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        //上一个subView已经占领的高度
        int heightUsed = paddingTop;
        //当前子Line已经占领的高度
        int lineHeightUsed = 0;
        //当前子line已经占领的宽度
        int widthUsed = paddingLeft;

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            // Children are measured against the full padded size, not against the space left on
            // the current row.
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight, lp.width);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, lp.height);
            childView.measure(childWidthSpec, childHeightSpec);

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            // A child moves to a new row when its right edge plus the right padding would pass
            // widthSize. Example with width 300, padding 10, spacing 32 and 100-wide children: the
            // first fits (10+100+10=120) and widthUsed becomes 142. The second fits
            // (142+100+10=252) and widthUsed becomes 274. The third needs 384 > 300 and wraps, so
            // each row holds two.
            if (widthUsed + childWidth + paddingRight > widthSize) {
                // Closes the finished row by adding its tallest child plus the vertical gap.
                heightUsed += verticalSpacing + lineHeightUsed;

                lineHeightUsed = childHeight;
                widthUsed = paddingLeft;
            }
            lineHeightUsed = Math.max(childHeight, lineHeightUsed);
            // The horizontal gap is added after every child, so widthUsed already includes the gap
            // before the next one.
            widthUsed = widthUsed + horizontalSpacing + childWidth;
        }

        // Adds the last row, which has no gap below it, and the bottom padding. For rows 40 and 60
        // tall with padding 10 and a gap of 26 this gives 10+40+26+60+10=146.
        heightUsed = heightUsed + lineHeightUsed + paddingBottom + 0;

        // The height is resolved against the spec, so an exact or capped height can cut off rows.
        setMeasuredDimension(widthSize, resolveSize(heightUsed, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogManager.logDebug(logTag, "---onLayout---changed:--" + changed + "----l:-" + l + "-----t:-" + t + "----r：" + r + "---b:" + b);
        // Uses the width this view was given, so rows break against the same limit as in
        // measuring.
        int totalWidth = r - l;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        //用来设定每一个子view的水平偏移量
        int nextChildLeft = paddingLeft;
        //设置当前子line的高度
        int curLineHeight = 0;
        //设置当前子line的top
        int curLineTop = paddingTop;

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // GONE children get no position and take no space in a row.
            if (childView.getVisibility() != View.GONE) {
                int childWidth = childView.getMeasuredWidth();

                int childHeight = childView.getMeasuredHeight();

                if (nextChildLeft + childWidth + paddingRight > totalWidth) {
                    curLineTop = curLineTop + curLineHeight + verticalSpacing;

                    curLineHeight = childHeight;
                    nextChildLeft = paddingLeft;
                }
                curLineHeight = Math.max(childHeight, curLineHeight);
                // Children are top-aligned within their row; a shorter child is not centred.
                childView.layout(nextChildLeft, curLineTop, nextChildLeft + childWidth, curLineTop + childHeight);
                nextChildLeft = nextChildLeft + horizontalSpacing + childWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {//目前的话，没有任何实际的用途
        super.onDraw(canvas);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Plain LayoutParams read only width and height from XML, so margins on children have no
        // effect.
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    /**
     * 设置Adapter
     *
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        // Only the first adapter is taken; once one is set, later calls change nothing.
        if (this.adapter == null) {
            this.adapter = adapter;
            if (adapterObserver == null) {
                adapterObserver = new AdapterObserver();
                this.adapter.registerDataSetObserver(adapterObserver);
            }
            refreshViews();
        }
    }

    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Discards all current children and builds new ones, so views are never reused between
     * refreshes.
     */
    private void refreshViews() {
        removeAllViews();
        if (adapter != null && adapter.getCount() != 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                LogManager.logDebug(logTag, " drawLayout : " + i);
                // Passes null as both convertView and parent, so the adapter must create a fresh
                // view and gets no parent to read layout params from.
                View childView = adapter.getView(i, null, null);
                // Copied into a final local so that each click listener keeps its own index.
                final int position = i;
                childView.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // The listener is read at click time, so it can be set before or after the
                        // adapter.
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(TagLayout.this, position);
                        }
                    }
                });
                addView(childView);
            }
        }
    }

    /**
     * 数据集变化的监听方法
     */
    class AdapterObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Runs when the adapter reports a change, such as after notifyDataSetChanged.
            refreshViews();
        }

        @Override
        public void onInvalidated() {
            // Invalidation leaves the current children in place.
            super.onInvalidated();
        }
    }
}
