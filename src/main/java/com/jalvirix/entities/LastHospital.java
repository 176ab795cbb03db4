/*
 * Remembers, for one user uid, the hospital last chosen in each feature. Each id field has a
 * matching name field, and both are filled from parallel JSON keys, for example "rhospitalid" with
 * "rhospitalname" and "chospitalid" with "chospitalname". Only the implicit no-arg constructor
 * exists, so fields are assigned after construction. Changing an id without its name leaves the
 * pair inconsistent.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 最后选择医院
 */
@Table(name = "LastHosital")
public class LastHospital extends  BaseEntity {
    @Column(column = "uid")
    public String  uid;

    @SerializedName("rhospitalid")
    @Column(column = "orderHospitalId")
    public String orderHospitalId; //取药预约

    @SerializedName("qhospitalid")
    @Column(column = "queryHospitalId")
    public String queryHospitalId; //取药查询

    @SerializedName("remindhospitalid")
    @Column(column = "remindHospitalId")
    public String remindHospitalId; //取药预约提醒


    @SerializedName("chospitalid")
    @Column(column = "physicalHospitalId")
    public String physicalHospitalId; //体检预约

    @SerializedName("rhospitalname")
    @Column(column = "orderHospitalName")
    public String orderHospitalName; //取药预约

    @SerializedName("qhospitalname")
    @Column(column = "queryHospitalName")
    public String queryHospitalName; //取药查询

    @SerializedName("remindhospitalname")
    @Column(column = "remindHospitalName")
    public String remindHospitalName; //取药提醒


    @SerializedName("chospitalname")
    @Column(column = "physicalHospitalName")
    public String physicalHospitalName; //体检预约

}
