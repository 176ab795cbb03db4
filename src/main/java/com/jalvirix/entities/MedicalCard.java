/*
 * Represents a medical or health card a user has linked to a hospital, stored in the "MedicalCard"
 * table together with the hospital name, logo and area. Binding state is held in the isbinded,
 * isgobind and ishavaphone int flags. The full constructor sets every column except createTime,
 * which stays null.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "MedicalCard")
public class MedicalCard extends BaseEntity implements Serializable {

    @Column(column = "userID")
    public int userID;

    @Column(column = "mid")
    public int mid;

    @Column(column = "hospitalCode")
    public String hospitalCode;

    @Column(column = "hospitalName")
    public String hospitalName;

    @Column(column = "cardNum")
    public String cardNum;

    /**
     * The field subjectionId is stored in column "subjection", and isBinded in "isbinded", so raw
     * queries use the column names.
     */
    @Column(column = "subjection")
    public int subjectionId;

    @Column(column = "logo")
    public String logo;

    @Column(column = "isbinded")
    public int isBinded;

    @Column(column = "area")
    public String area;

    @Column(column = "areaname")
    public String areaname;

    @SerializedName("isgobind")
    @Column(column = "isgobind")
    public int isGoBind;

    @SerializedName("ishavaphone")
    @Column(column = "ishavaphone")
    public int isHavaPhone;

    /**
     * A plain int, so a card whose type was never set reads as 0, the first code listed, rather
     * than as unknown.
     */
    @Column(column = "cardtype")
    public int cardtype; //0就诊卡  1 健康卡


    @Column(column = "createtime")
    public String createTime;

    public MedicalCard() {
    }

    public MedicalCard(int userID, int mid, String hospitalCode, String hospitalName, String cardNum, int subjectionId, String logo,int cardtype,int isBinded,String area,String areaname,int isGoBind,int isHavaPhone) {
        this.userID = userID;
        this.mid = mid;
        this.hospitalCode = hospitalCode;
        this.hospitalName = hospitalName;
        this.cardNum = cardNum;
        this.subjectionId = subjectionId;
        this.logo = logo;
        this.cardtype = cardtype;
        this.isBinded=isBinded;
        this.area=area;
        this.areaname=areaname;
        this.isGoBind=isGoBind;
        this.isHavaPhone=isHavaPhone;
    }

    /**
     * Prints the identity and hospital fields only; cardtype, the binding flags, area, areaname
     * and createTime are left out of log output.
     */
    @Override
    public String toString() {
        return "MedicalCard{" +
                "mid=" + mid +
                ", hospitalCode='" + hospitalCode + '\'' +
                ", hospitalName='" + hospitalName + '\'' +
                ", cardNum='" + cardNum + '\'' +
                ", subjectionId=" + subjectionId +
                ", userID=" + userID +
                ", logo='" + logo + '\'' +
                '}';
    }
}
