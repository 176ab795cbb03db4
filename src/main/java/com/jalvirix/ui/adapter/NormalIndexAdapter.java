package com.jalvirix.ui.adapter;

import android.content.Context;

import com.jalvirix.entities.ExceptionIndex;
import com.jalvirix.entities.ExceptionIndexNormal;

import java.util.ArrayList;
import java.util.List;

/**
 * The normal items of a report (project, result, reference), shown in ExceptionIndexAdapter's row.
 */
public class NormalIndexAdapter extends ExceptionIndexAdapter {

    /** The items themselves, which getItem answers (ReportDetailsActivity casts them back). */
    private final List<?> items;

    /**
     * The rows are copied once, here. Later changes to indexes reach getItem but not the rows on
     * screen.
     */
    public NormalIndexAdapter(Context context, List<ExceptionIndexNormal> indexes) {
        super(context, copyNormal(indexes));
        items = indexes;
    }

    /**
     * rows is what is drawn and items is what getItem returns. Position i of one must match
     * position i of the other, and items must be at least as long as rows.
     */
    protected NormalIndexAdapter(Context context, List<ExceptionIndex> rows, List<?> items) {
        super(context, rows);
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    protected static ExceptionIndex toRow(String projectName, String checkResult, String compValue) {
        ExceptionIndex row = new ExceptionIndex();
        row.projectName = projectName;
        row.checkResult = checkResult;
        row.compValue = compValue;
        return row;
    }

    /**
     * One row per index, in order, so row i matches indexes.get(i).
     */
    private static List<ExceptionIndex> copyNormal(List<ExceptionIndexNormal> indexes) {
        List<ExceptionIndex> rows = new ArrayList<ExceptionIndex>();
        for (ExceptionIndexNormal index : indexes) {
            rows.add(toRow(index.projectName, index.checkResult, index.compValue));
        }
        return rows;
    }
}
