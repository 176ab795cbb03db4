/*
 * Holds one registration record, which xUtils maps to the MyRegisterHospitalEntity table and Gson
 * maps from JSON. It is Serializable, so a whole record can travel by Java serialization. Fields
 * with only @Column are matched by Gson on their field name under its default naming. The later
 * fields add @SerializedName to pin their JSON key. The 28-argument constructor fills the
 * registration core. The @SerializedName fields, plus mid, password, isexpert and treatmentnotice,
 * arrive only through deserialization or direct assignment.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "MyRegisterHospitalEntity")
public class MyRegisterHospitalEntity extends BaseEntity implements
        Serializable {

    @Column(column = "reghistoryid")
    public String reghistoryid;

    @Column(column = "doctorid")
    public String doctorid;

    /**
     * mid is a String here, while MessageTrackPoint stores its mid as a long.
     */
    @Column(column = "mid")
    public String mid;

    @Column(column = "reserveid")
    public String reserveid;

    @Column(column = "password")
    public String password;

    @Column(column = "hospitalid")
    public String hospitalid;

    /**
     * Int columns such as status, riid, isreviewed and regtype read as 0 when Gson finds no
     * matching key, because the no-arg constructor's defaults stay in place. Such a 0 cannot be
     * told apart from a real zero.
     */
    @Column(column = "status")
    public int status;

    @Column(column = "hospitalname")
    public String hospitalname;

    @Column(column = "departmentname")
    public String departmentname;

    @Column(column = "doctorname")
    public String doctorname;

    @Column(column = "doctorphoto")
    public String doctorphoto;

    @Column(column = "doctorrank")
    public String doctorrank;

    @Column(column = "realname")
    public String realname;

    /**
     * riid is an int here, whereas TradeRecordInfo takes a JSON key of the same name into its
     * String familyID.
     */
    @Column(column = "riid")
    public int riid;

    @Column(column = "regdate")
    public String regdate;

    @Column(column = "regtime")
    public String regtime;

    @Column(column = "doctorspecialty")
    public String doctorspecialty;

    @Column(column = "isreviewed")
    public int isreviewed;

    @Column(column = "countofcollection")
    public int countofcollection;

    @Column(column = "countofreghistory")
    public int countofreghistory;

    @Column(column = "countofreview")
    public int countofreview;

    @Column(column = "isexpert")
    public String isexpert;

    @Column(column = "treatmentnotice")
    public String treatmentnotice;

    @Column(column = "queueno")
    public String queueno;

    @Column(column = "regtype")
    public int regtype;

    @Column(column = "orderno")
    public String orderno;

    @Column(column = "regweek")
    public String regWeek;

    /**
     * registerfee is a separate field from bsregisterfee further down, and each has its own
     * column. Only bsregisterfee is set by the long constructor.
     */
    @Column(column = "registerfee")
    @SerializedName("registerfee")
    public String registerfee;

    /**
     * The field value is filled from JSON key bsvalue and stored in column value.
     */
    @Column(column = "value")
    @SerializedName("bsvalue")
    public String value;

    @Column(column = "weekday")
    @SerializedName("weekday")
    public String weekday;

    @Column(column = "cantaketime")
    @SerializedName("cantaketime")
    public String canTakeTime;

    /**
     * Column endTakeTime and JSON key endtaketime differ only in case. Each spelling must stay as
     * it is for the table and the payload respectively.
     */
    @Column(column = "endTakeTime")
    @SerializedName("endtaketime")
    public String endTakeTime;

    @Column(column = "lineno")
    @SerializedName("lineno")
    public String lineNo;

    @Column(column = "frontpeople")
    @SerializedName("frontpeople")
    public String frontpeople;

    // 挂号费
    @Column(column = "bsregisterfee")
    public String bsregisterfee;

    // 诊金
    @Column(column = "bsclinicfee")
    public String bsclinicfee;

    // 专家费
    @Column(column = "bsexpertfee")
    public String bsexpertfee;

    @Column(column = "cardno")
    public String cardno;

    @Column(column = "cardtype")
    public String cardtype;

    /**
     * Assigns 28 values by position. Many neighbouring parameters share a type (String or int), so
     * a swapped argument compiles and silently lands in the wrong column. riid is taken after
     * realname but assigned near the end, which changes nothing since the assignments are
     * independent.
     */
    public MyRegisterHospitalEntity(String reghistoryid, String doctorid,
                                    String reserveid, String hospitalid, int status,
                                    String hospitalname, String departmentname, String doctorname,
                                    String doctorphoto, String doctorrank, String realname, int riid,
                                    String regdate, String regtime, String doctorspecialty,
                                    int isreviewed, int countofcollection, int countofreghistory,
                                    int countofreview, String queueno, int regtype, String orderno,
                                    String bsregisterfee, String bsclinicfee, String bsexpertfee,
                                    String cardno, String cardtype, String regWeek) {
        super();
        this.reghistoryid = reghistoryid;
        this.doctorid = doctorid;
        this.reserveid = reserveid;
        this.hospitalid = hospitalid;
        this.status = status;
        this.hospitalname = hospitalname;
        this.departmentname = departmentname;
        this.doctorname = doctorname;
        this.doctorphoto = doctorphoto;
        this.doctorrank = doctorrank;
        this.realname = realname;
        this.regdate = regdate;
        this.regtime = regtime;
        this.doctorspecialty = doctorspecialty;
        this.isreviewed = isreviewed;
        this.countofcollection = countofcollection;
        this.countofreghistory = countofreghistory;
        this.countofreview = countofreview;
        this.queueno = queueno;
        this.regtype = regtype;
        this.orderno = orderno;
        this.bsregisterfee = bsregisterfee;
        this.bsclinicfee = bsclinicfee;
        this.bsexpertfee = bsexpertfee;
        this.cardno = cardno;
        this.cardtype = cardtype;
        this.riid = riid;
        this.regWeek = regWeek;
    }

    /**
     * Leaves every field at null or 0. Reflection-based mappers such as xUtils and Gson can use
     * this no-arg form to create an instance before filling its fields.
     */
    public MyRegisterHospitalEntity() {
        super();
    }

    /**
     * Lists all 39 fields of this class, quoting Strings and leaving ints bare. regWeek comes
     * last, labelled regweek, rather than in declaration order. A new field has to be added here
     * by hand.
     */
    @Override
    public String toString() {
        return "MyRegisterHospitalEntity{" + "reghistoryid='" + reghistoryid
                + '\'' + ", doctorid='" + doctorid + '\'' + ", mid='" + mid
                + '\'' + ", reserveid='" + reserveid + '\'' + ", password='"
                + password + '\'' + ", hospitalid='" + hospitalid + '\''
                + ", status=" + status + ", hospitalname='" + hospitalname
                + '\'' + ", departmentname='" + departmentname + '\''
                + ", doctorname='" + doctorname + '\'' + ", doctorphoto='"
                + doctorphoto + '\'' + ", doctorrank='" + doctorrank + '\''
                + ", realname='" + realname + '\'' + ", riid=" + riid
                + ", regdate='" + regdate + '\'' + ", regtime='" + regtime
                + '\'' + ", doctorspecialty='" + doctorspecialty + '\''
                + ", isreviewed=" + isreviewed + ", countofcollection="
                + countofcollection + ", countofreghistory="
                + countofreghistory + ", countofreview=" + countofreview
                + ", isexpert='" + isexpert + '\'' + ", treatmentnotice='"
                + treatmentnotice + '\'' + ", queueno='" + queueno + '\''
                + ", regtype=" + regtype + ", orderno='" + orderno + '\''
                + ", registerfee='" + registerfee + '\'' + ", value='" + value
                + '\'' + ", weekday='" + weekday + '\'' + ", canTakeTime='"
                + canTakeTime + '\'' + ", endTakeTime='" + endTakeTime + '\''
                + ", lineNo='" + lineNo + '\'' + ", frontpeople='" + frontpeople
                + '\'' + ", bsregisterfee='" + bsregisterfee + '\''
                + ", bsclinicfee='" + bsclinicfee + '\'' + ", bsexpertfee='"
                + bsexpertfee + '\'' + ", cardno='" + cardno + '\''
                + ", cardtype='" + cardtype + '\'' + ", regweek='" + regWeek
                + '\'' + '}';
    }
}
