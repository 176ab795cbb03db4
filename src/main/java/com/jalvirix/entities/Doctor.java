/*
 * Maps a doctor row that Gson fills from JSON keys such as doctorid, doctorrank and
 * countofreghistory, and renders it through toString. The doctorId is a long, while the three
 * counts are ints that default to 0 when their keys are absent.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "Doctor")
public class Doctor extends BaseEntity {
    @Column(column = "doctorId")
    @SerializedName("doctorid")
    public long doctorId;

    @Column(column = "name")
    @SerializedName("doctorname")
    public String name;

    @Column(column = "grade")
    @SerializedName("doctorrank")
    public String grade;

    @Column(column = "specialty")
    @SerializedName("doctorspecialty")
    public String specialty;

    @Column(column = "photo")
    @SerializedName("doctorphoto")
    public String photo;

    @Column(column = "commentCount")
    @SerializedName("countofreview")
    public int commentCount;

    @Column(column = "collectionCount")
    @SerializedName("countofcollection")
    public int collectionCount;

    @Column(column = "orderCount")
    @SerializedName("countofreghistory")
    public int orderCount;

    @Column(column = "isExpertSort")
    public int isExpertSort;

    public Doctor() {

    }

    @Override
    public String toString() {
        // The id printed first is inherited, since this class declares none; isExpertSort is not
        // printed.
        return "Doctor{" +
                "id=" + id +
                ", doctorId=" + doctorId +
                ", name='" + name + '\'' +
                ", grade='" + grade + '\'' +
                ", specialty='" + specialty + '\'' +
                ", photo='" + photo + '\'' +
                ", commentCount=" + commentCount +
                ", collectionCount=" + collectionCount +
                ", orderCount=" + orderCount +
                '}';
    }
}
