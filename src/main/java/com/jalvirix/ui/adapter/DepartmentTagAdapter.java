package com.jalvirix.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Department names as tags: each one in the given layout's TextView textViewId.
 */
public class DepartmentTagAdapter extends ArrayAdapter<String> {

    /**
     * textViewId must name a TextView inside layoutId. ArrayAdapter puts each department name
     * there.
     */
    public DepartmentTagAdapter(Context context, List<String> departments, int layoutId, int textViewId) {
        super(context, layoutId, textViewId, departments);
    }
}
