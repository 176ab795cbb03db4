/*
 * Describes one attachment row in the "MedicalRecordAttach" table. It holds the check time,
 * hospital and department, the attachment size, thumbnail URL and type, and the report id and type
 * it refers to. The 12-argument constructor sets every field and toString prints them all, so both
 * need updating when a column is added.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MedicalRecordAttach")
public class MedicalRecordAttach extends BaseEntity {

    @Column(column = "mid")
    public String mid;

    @Column(column = "checktime")
    public String checkTime;

    @Column(column = "checkhospitalname")
    public String checkhospitalname;

    @Column(column = "departmentname")
    public String departmentname;

    @Column(column = "raid")
    public String raid;

    /**
     * Size is stored as text; any arithmetic or formatting needs parsing first, and null means no
     * size was given.
     */
    @Column(column = "attachsize")
    public String attachsize;

    @Column(column = "smallimgurl")
    public String smallimgurl;

    @Column(column = "createtime")
    public String createTime;

    @Column(column = "attachtype")
    public String attachtype;

    @Column(column = "reportId")
    public String reportId;

    @Column(column = "reportType")
    public String reportType;


    @Column(column = "uploadType")
    public String uploadType;

    public MedicalRecordAttach() {
    }

    /**
     * Arguments follow the field declaration order exactly. With twelve Strings in a row, a
     * swapped argument compiles silently, so check positions when calling.
     */
    public MedicalRecordAttach(String mid, String checkTime, String checkhospitalname, String departmentname, String raid, String attachsize, String smallimgurl, String createTime, String attachtype, String reportId, String reportType,String uploadType) {
        this.mid = mid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.raid = raid;
        this.attachsize = attachsize;
        this.smallimgurl = smallimgurl;
        this.createTime = createTime;
        this.attachtype = attachtype;
        this.reportId = reportId;
        this.reportType = reportType;
        this.uploadType=uploadType;
    }

    /**
     * Prints all twelve fields in declaration order.
     */
    @Override
    public String toString() {
        return "MedicalRecordAttach{" +
                "mid='" + mid + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", checkhospitalname='" + checkhospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", raid='" + raid + '\'' +
                ", attachsize='" + attachsize + '\'' +
                ", smallimgurl='" + smallimgurl + '\'' +
                ", createTime='" + createTime + '\'' +
                ", attachtype='" + attachtype + '\'' +
                ", reportId='" + reportId + '\'' +
                ", reportType='" + reportType + '\'' +
                ", uploadType='" + uploadType + '\'' +
                '}';
    }
}
