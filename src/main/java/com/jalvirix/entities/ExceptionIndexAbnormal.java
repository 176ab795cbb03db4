/*
 * Carries the same eight text columns as ExceptionIndex but maps to the ExceptionIndexAbnormal
 * table, so the class chosen decides which table a row is saved to; a column change here is not
 * shared with the other two.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "ExceptionIndexAbnormal")
public class ExceptionIndexAbnormal extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "mraid")
    public String mraid;
    @Column(column = "projectId")
    public String projectId;
    @Column(column = "projectName")
    public String projectName;
    @Column(column = "itemId")
    public String itemId;
    @Column(column = "checkResult")
    public String checkResult;
    @Column(column = "compValue")
    public String compValue;
}
