package com.jalvirix.ui.adapter;

import android.content.Context;

import com.jalvirix.entities.FamilyMember;

import java.util.List;

/**
 * The patient lists' name for FamilyAdapter's list form: members with the one at selectedIndex
 * chosen (-1: none).
 */
public class PatientListAdapter extends FamilyAdapter {

    /**
     * Always FamilyAdapter's list form, so there is no add cell and ids are positions.
     */
    public PatientListAdapter(Context context, List<FamilyMember> families, int selectedIndex) {
        super(context, families, selectedIndex);
    }
}
