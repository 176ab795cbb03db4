/*
 * Maps one CacheInfo row keyed by its own integer id, holding as text a user, hospital, patient
 * identifiers, barcode, card number, department, time and report type. The seven-argument
 * constructor fills only part of these, and toString renders most of them.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CacheInfo")
public class CacheInfo extends BaseEntity {
    /**
     * Key column for this table; a freshly constructed instance holds 0 here.
     */
    @Id(column = "id")
    public int id;
    @Column(column = "uid")
    public String uid;
    @Column(column = "subjection")
    public String subjection;
    @Column(column = "hospitalName")
    public String hospitalName;
    @Column(column = "hospitalCode")
    public String hospitalCode;
    @Column(column = "personId")
    public String personId;
    @Column(column = "phoneNum")
    public String phoneNum;
    @Column(column = "barcode")
    public String barcode;
    @Column(column = "medicalCardNum")
    public String medicalCardNum;
    @Column(column = "department")
    public String department;
    /**
     * The time is kept as text, so its format is whatever the caller stored.
     */
    @Column(column = "currentTime")
    public String currentTime;
    @Column(column = "hospitalId")
    public String hospitalId;
    @Column(column = "cid")
    public String cid;
    @Column(column = "reportType")
    public String reportType;

    public CacheInfo() {
    }

    /**
     * Leaves hospitalCode, department, currentTime, hospitalId, cid and reportType null and id at
     * 0.
     */
    public CacheInfo(String uid, String subjection, String hospitalName, String personId, String phoneNum, String barcode,
                     String medicalCardNum) {
        this.uid = uid;
        this.subjection = subjection;
        this.hospitalName = hospitalName;
        this.personId = personId;
        this.phoneNum = phoneNum;
        this.barcode = barcode;
        this.medicalCardNum = medicalCardNum;
    }

    @Override
    public String toString() {
        // Prints id through hospitalId but leaves out cid and reportType; string concatenation
        // shows a null field inside its quotes, as hospitalCode='null'.
        return "CacheInfo{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", subjection='" + subjection + '\'' +
                ", hospitalName='" + hospitalName + '\'' +
                ", hospitalCode='" + hospitalCode + '\'' +
                ", personId='" + personId + '\'' +
                ", phoneNum='" + phoneNum + '\'' +
                ", barcode='" + barcode + '\'' +
                ", medicalCardNum='" + medicalCardNum + '\'' +
                ", department='" + department + '\'' +
                ", currentTime='" + currentTime + '\'' +
                ", hospitalId='" + hospitalId + '\'' +
                '}';
    }
}
