package com.jalvirix.ui.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Toggles a view: a visible view folds up to nothing and ends GONE, a hidden one is shown and
 * unfolds to its full height. Which way it goes is decided when the animation is created.
 */
public class ExpandAnimation extends Animation {

    /**
     * The 300 ms applies in both directions.
     */
    private static final long DURATION = 300;

    private final View view;
    private final boolean expanding;
    private final int targetHeight;

    public ExpandAnimation(View view) {
        this.view = view;
        this.expanding = view.getVisibility() != View.VISIBLE;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0,
                view.getParent() instanceof View ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        // Height is measured unconstrained so that getMeasuredHeight gives the full content
        // height. Width is capped at the parent's so that wrapped text measures as it will be laid
        // out.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Collapsing starts from the height the view has on screen now, not its content height.
        this.targetHeight = expanding ? view.getMeasuredHeight() : view.getHeight();
        if (expanding) {
            // A GONE view is never drawn, so it must be shown (one pixel high) for the animation
            // to run at all.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);
        }
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // At the end the height goes back to WRAP_CONTENT so later content changes resize the
        // view; a collapsed view is GONE, so this does not show it again.
        if (interpolatedTime >= 1f) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (!expanding) {
                view.setVisibility(View.GONE);
            }
        } else {
            // For example, with targetHeight 200 at time 0.25, expanding gives 50 and collapsing
            // gives 150.
            float fraction = expanding ? interpolatedTime : 1f - interpolatedTime;
            params.height = Math.max(1, (int) (targetHeight * fraction));
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
