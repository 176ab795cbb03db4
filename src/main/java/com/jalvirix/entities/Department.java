/*
 * Maps a department row that Gson can also fill from JSON, with its children held as one text
 * value. Fields without @SerializedName use their Java names as JSON keys, so parentName is read
 * from a parentName key but stored in the parent_name column.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "Department")
public class Department extends BaseEntity{
    @Column(column = "did")
    @SerializedName("departmentid")
    public int did;
    @Column(column = "name")
    public String name;
    @Column(column = "parentid")
    public int parentid;
    @Column(column = "status")
    public String status;
    @Column(column = "disorder")
    public String disorder;
    @Column(column = "departmentName")
    @SerializedName("departmentname")
    public String departmentName;

    // 下级科室
    @SerializedName("children")
    @Column(column = "subDepartment")
    public String subDepartment;
    @Column(column = "hospitalId")
    public int hospitalId;

    @Column(column = "parent_name")
    public String parentName;

    public Department(){

    }

    /**
     * Sets everything except hospitalId, which stays 0, and parentName, which stays null.
     */
    public Department(int did, String name, int parentid, String status, String disorder, String departmentName,
                      String subDepartment) {
        this.did = did;
        this.name = name;
        this.parentid = parentid;
        this.status = status;
        this.disorder = disorder;

        this.subDepartment = subDepartment;
        this.departmentName = departmentName;
    }

    /**
     * Builds a department with only a name; the ids stay 0 and the other text fields null.
     */
    public Department(String name) {
        this.name = name;
    }
}
