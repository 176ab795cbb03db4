package com.jalvirix.res;

import com.quanliucheng.jxrmyy.R;

/**
 * Attribute arrays of the custom views, in the index order the views read them.
 */
public final class Styleable {

    /** 0: background width, 1: background height. */
    public static final int[] SwitchButton = {R.attr.switchBgWidth, R.attr.switchBgHeight};

    /** 0: vertical spacing, 1: horizontal spacing. */
    public static final int[] TagLayout = {R.attr.tagVerticalSpacing, R.attr.tagHorizontalSpacing};

    /**
     * Holds constants only; a view reads attributes by position, so reordering an array changes
     * what it reads.
     */
    private Styleable() {
    }
}
