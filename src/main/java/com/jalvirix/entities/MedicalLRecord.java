/*
 * Holds one medical-record entry in the "MedicalLRecord" table: the check time, hospital and
 * department, its type, a QR code address and an upload type. Its checktime, checkhospitalname,
 * departmentname, createtime and uploadType columns share names with MedicalRecordAttach, which
 * also carries a mid field.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "MedicalLRecord")
public class MedicalLRecord extends BaseEntity implements Serializable {

    /**
     * Primary key of this table. Neither constructor sets it, so it stays 0 on new objects until a
     * value is assigned.
     */
    @Id(column = "id")
    public int id;

    public String mid;

    @Column(column = "rid")
    public String rid;

    @Column(column = "checktime")
    public String checkTime;

    @Column(column = "checkhospitalname")
    public String checkhospitalname;

    @Column(column = "departmentname")
    public String departmentname;

    @Column(column = "createtime")
    public String createTime;

    @Column(column = "type")
    public String type;


    @Column(column = "qrcodeUrl")
    public String qrcodeUrl;


    @Column(column = "uploadType")
    public String uploadType;


    public MedicalLRecord() {
    }

    /**
     * Short form: mid, type, qrcodeUrl and uploadType stay null.
     */
    public MedicalLRecord(String rid, String checkTime, String checkhospitalname, String departmentname, String createTime) {
        this.rid = rid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.createTime = createTime;
    }


    /**
     * Full form: sets every field except id. All arguments are Strings, so a swapped position
     * still compiles.
     */
    public MedicalLRecord(String mid, String rid, String checkTime, String checkhospitalname, String departmentname, String createTime, String type, String qrcodeUrl, String uploadType) {
        this.mid = mid;
        this.rid = rid;
        this.checkTime = checkTime;
        this.checkhospitalname = checkhospitalname;
        this.departmentname = departmentname;
        this.createTime = createTime;
        this.type = type;
        this.qrcodeUrl = qrcodeUrl;
        this.uploadType = uploadType;
    }

    /**
     * Covers all ten fields, including id, so it reflects the whole record.
     */
    @Override
    public String toString() {
        return "MedicalLRecord{" +
                "id=" + id +
                ", mid='" + mid + '\'' +
                ", rid='" + rid + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", checkhospitalname='" + checkhospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", createTime='" + createTime + '\'' +
                ", type='" + type + '\'' +
                ", qrcodeUrl='" + qrcodeUrl + '\'' +
                ", uploadType='" + uploadType + '\'' +
                '}';
    }
}
