/*
 * Maps code, name and rid to identically named JSON keys and table columns, so one instance can be
 * parsed by Gson and then saved by xUtils.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "ReportCategory")
public class ReportCategory extends BaseEntity {

    @SerializedName("code")
    @Column(column = "code")
    public String code;

    @SerializedName("name")
    @Column(column = "name")
    public String name;

    @SerializedName("rid")
    @Column(column = "rid")
    public int rid;

}
