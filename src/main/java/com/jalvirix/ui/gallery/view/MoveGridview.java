package com.jalvirix.ui.gallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * The photo grid: dragging up (scrolling further into the photos) asks the listener to hide the
 * bottom bar, dragging down asks it to show it again.
 */
public class MoveGridview extends GridView {

    public interface OnBottomBarListener {
        void hideBottomBar();

        void showBottomBar();
    }

    private OnBottomBarListener bottomBarListener;
    private final int touchSlop;
    private float lastY;

    public MoveGridview(Context context) {
        this(context, null);
    }

    public MoveGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Moves within the system touch slop are ignored, so a tap or jitter does not toggle the
        // bar.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnBelowLayout(OnBottomBarListener listener) {
        this.bottomBarListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                // lastY moves only after a report, so small moves add up. With a slop of 16, four
                // 5-pixel moves (20) trigger once.
                if (bottomBarListener != null && Math.abs(dy) > touchSlop) {
                    if (dy < 0) {
                        bottomBarListener.hideBottomBar();
                    } else {
                        bottomBarListener.showBottomBar();
                    }
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        // The grid always gets the event, so its scrolling works whatever the bar does.
        return super.onTouchEvent(ev);
    }
}
