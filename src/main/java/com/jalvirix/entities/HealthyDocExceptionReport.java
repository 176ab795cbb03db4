/*
 * Maps a HealthyDocExceptionReport row holding user, person and mraid ids with a hospital name,
 * department name and a date; the date is text, so its format rests with whoever sets it.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HealthyDocExceptionReport")
public class HealthyDocExceptionReport extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "mraid")
    public String mraid;
    @Column(column = "hospitalName")
    public String hospitalName;
    @Column(column = "deptName")
    public String deptName;
    @Column(column = "date")
    public String date;
}
