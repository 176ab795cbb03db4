package com.jalvirix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Five stars in a row. With a listener set, tapping star n sets the rating to n and reports it;
 * without one the row only shows the rating it is given.
 */
public class RatingBarLinearLayout extends LinearLayout implements View.OnClickListener {

    private static final int STAR_COUNT = 5;

    public interface OnRatingChangeListener {
        void onRatingChanged(float ratingCount, View v);
    }

    private OnRatingChangeListener listener;
    private float rating;

    public RatingBarLinearLayout(Context context) {
        this(context, null);
    }

    public RatingBarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(context);
            // The tag is the star's 1-based value, read back in onClick as an Integer.
            star.setTag(i + 1);
            star.setOnClickListener(this);
            // Must follow setOnClickListener, which makes the view clickable; the stars stay inert
            // until a listener is set.
            star.setClickable(false);
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        showRating();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
        for (int i = 0; i < STAR_COUNT; i++) {
            getChildAt(i).setClickable(listener != null);
        }
    }

    /**
     * v is the view that caused the change, null when set from code.
     */
    public void setRating(float rating, View v) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0.
        this.rating = Math.max(0, Math.min(STAR_COUNT, rating));
        showRating();
        // Only a change caused by a view is reported, so setting the rating from code never calls
        // the listener back.
        if (listener != null && v != null) {
            listener.onRatingChanged(this.rating, v);
        }
    }

    public float getRating() {
        return rating;
    }

    private void showRating() {
        for (int i = 0; i < STAR_COUNT; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i < Math.round(rating)
                    ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
    }

    @Override
    public void onClick(View v) {
        // performClick reaches here even on stars that are not clickable, so this check keeps the
        // row display-only without a listener.
        if (listener != null) {
            setRating((Integer) v.getTag(), v);
        }
    }
}
