/*
 * Maps a HealthyDocExceptionIndex row with six text columns that match ExceptionIndex without
 * mraid and compValue, so copying from ExceptionIndex to this class drops those two values.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HealthyDocExceptionIndex")
public class HealthyDocExceptionIndex extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "projectId")
    public String projectId;
    @Column(column = "projectName")
    public String projectName;
    @Column(column = "itemId")
    public String itemId;
    @Column(column = "checkResult")
    public String checkResult;
}
