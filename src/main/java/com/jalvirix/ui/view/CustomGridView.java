package com.jalvirix.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvirix.common.view.MyGridView;

/**
 * The card grids' name for MyGridView: a grid that shows all its rows inside a scrolling page.
 */
public class CustomGridView extends MyGridView {

    /**
     * Adds no behavior; the three constructors let it inflate from XML exactly as MyGridView.
     */
    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
