package com.jalvirix.ui.adapter;

import android.content.Context;

import com.jalvirix.entities.ExceptionIndex;
import com.jalvirix.entities.ExceptionIndexAbnormal;

import java.util.ArrayList;
import java.util.List;

/**
 * The abnormal items of a report, in the same row as the normal ones.
 */
public class AbnormalIndexAdapter extends NormalIndexAdapter {

    public AbnormalIndexAdapter(Context context, List<ExceptionIndexAbnormal> indexes) {
        super(context, copyAbnormal(indexes), indexes);
    }

    private static List<ExceptionIndex> copyAbnormal(List<ExceptionIndexAbnormal> indexes) {
        List<ExceptionIndex> rows = new ArrayList<ExceptionIndex>();
        for (ExceptionIndexAbnormal index : indexes) {
            rows.add(toRow(index.projectName, index.checkResult, index.compValue));
        }
        return rows;
    }
}
