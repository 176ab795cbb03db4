/*
 * Registration details that Gson fills from camelCase keys that match the field names. Unlike most
 * classes here it is not Serializable.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

public class RegistrationInfo {

    /**
     * 接口返回预约信息
     */
    @SerializedName("doctorRank")
    public String doctorRank;
    @SerializedName("realName")
    public String realName;
    @SerializedName("doctorName")
    public String doctorName;
    @SerializedName("regTime")
    public String regTime;
    @SerializedName("orderNo")
    public String orderNo;
    @SerializedName("reserveId")
    public String reserveId;
    @SerializedName("regDate")
    public String regDate;
    /**
     * hospitalName and hospitalDeptName hold display names, not codes.
     */
    @SerializedName("hospitalName")
    public String hospitalName;
    @SerializedName("hospitalDeptName")
    public String hospitalDeptName;

}
