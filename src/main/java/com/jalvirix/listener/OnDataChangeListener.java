/*
 * Notifies that a FamilyMember was added or removed, passing a message string with each.
 */
package com.jalvirix.listener;

import com.jalvirix.entities.FamilyMember;

/**
 * @Description 数据改变监听
 */

public interface OnDataChangeListener {
    void onAdd(FamilyMember familyMember, String msg);

    void onRemove(FamilyMember familyMember, String msg);
}
