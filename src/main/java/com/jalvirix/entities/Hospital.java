/*
 * Hospital record that serves as both a JSON target and a database row. Each field carries a
 * @Column name for the "Hospital" table, and many also carry a @SerializedName giving the JSON key
 * that fills them. The two constructors each fill a different subset of fields, and toString
 * prints most of them for logging. Flags, limits and coordinates are all kept as Strings, so
 * callers compare or parse them themselves.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 医院
 */
@Table(name = "Hospital")
public class Hospital extends BaseEntity implements Serializable {
    @Column(column = "hid")
    public Integer hid;
    @SerializedName("hospitalname")
    @Column(column = "name")
    public String name; //名称
    @SerializedName("hospitalcode")
    @Column(column = "code")
    public String code; //唯一标示
    @SerializedName("ismedicalcard")
    @Column(column = "ismedicalcard")
    public String ismedicalcard;
    @Column(column = "key")
    public String key;
    @Column(column = "value")
    public String value;
    @Column(column = "description")
    public String description; //描述
    @SerializedName("provinceid")
    @Column(column = "provinceId")
    public Integer provinceId;
    @SerializedName("cityid")
    @Column(column = "cityId")
    public Integer cityId;
    @SerializedName("districtid")
    @Column(column = "districtId")
    public Integer districtId;
    @SerializedName("address")
    @Column(column = "address")
    public String address;
    @SerializedName("createtime")
    @Column(column = "createtime")
    public String createtime;
    @SerializedName("ismobile")
    @Column(column = "isMobile")
    public String isMobile;
    @SerializedName("isbarcode")
    @Column(column = "isbarcode")
    public String isbarcode;
    @SerializedName("isprint")
    @Column(column = "isprint")
    public String isprint;
    @SerializedName("isprehospitalwcf")
    @Column(column = "isprehospitalwcf")
    public String isprehospitalwcf;
    @SerializedName("isdel")
    @Column(column = "isdel")
    public String isdel;
    @SerializedName("prehospitalurl")
    @Column(column = "prehospitalurl")
    public String prehospitalurl;
    @Column(column = "status")
    public Integer status;
    @SerializedName("logo")
    @Column(column = "logo")
    public String logo;
    @Column(column = "isidcard")
    public String isidcard;   //是否需要身份证查看报告
    @SerializedName("regNeedCard")
    @Column(column = "regNeedCard")
    public String regNeedCard;   //是否需要身份证挂号
    @SerializedName("payTypes")
    @Column(column = "payTypes")
    public String payTypes;  //支持支付方式
    /**
     * Held as text, so a caller needing a number must parse it and handle null or non-numeric
     * content before comparing a recharge amount against it.
     */
    @SerializedName("singleRechargeMax")
    @Column(column = "singleRechargeMax")
    public String singleRechargeMax;  //单次充值最大金额
    @SerializedName("isCancelReg")
    @Column(column = "isCancelReg")
    public String isCancelReg;
    @SerializedName("isCancelAppReg")
    @Column(column = "isCancelAppReg")
    public String isCancelAppReg;

    @Column(column = "orderNotice")
    public String orderNotice; //预约提示

    @Column(column = "treatmentNotice")
    public String treatmentNotice;

    @Column(column = "city")
    public String city;

    @Column(column = "district")
    public String district;

    @Column(column = "level")
    public String level;

    @Column(column = "type")
    public String type;

    @SerializedName("districtname")
    @Column(column = "districtName")
    public String districtName;


    /**
     * The Java name isOrder is stored in column "isorder", and cityName in "cityname", so queries
     * written against column names must use the lower-case forms.
     */
    @Column(column = "isorder")
    public Integer isOrder;   //是否能直接预约

    @Column(column = "cityname")
    public String cityName;  //城市名称

    /**
     * The JSON key "weft" fills latitude and "warp" fills longtitude. Both stay Strings, so any
     * map or distance code has to parse them first, and null means no coordinate was received.
     */
    @SerializedName("weft")
    @Column(column = "latitude")
    public String latitude; //纬度

    @SerializedName("warp")
    @Column(column = "longtitude")
    public String longtitude; //经度

    @Column(column = "provincename")
    public String provinceName; //省区名称

    @Column(column = "pkregHospitalId")
    public String pkregHospitalId;

    @Column(column = "isregHospitalId")
    public String isregHospitalId;

    @Column(column = "ischeckup")
    public String ischeckup;


    /**
     * Leaves every field null, to be filled field by field after construction.
     */
    public Hospital() {
    }


    /**
     * The int arguments for hid, provinceId, cityId, districtId and status are boxed into the
     * Integer fields. The is_* parameters feed isMobile, isbarcode, isprint, isprehospitalwcf and
     * isdel. The notice, city, level, type, name-of-area, isOrder and coordinate fields stay null.
     */
    public Hospital(int hid, String name, String code, String ismedicalcard, String key, String value, String description, int provinceId, int cityId, int districtId, String address, String createtime, String is_mobile, String is_barcode, String is_print, String is_prehospitalwcf, String is_del, String prehospitalurl, int status,String logo,String isidcard,String regNeedCard,String payTypes,String singleRechargeMax,String isCancelReg,String isCancelAppReg) {
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.ismedicalcard = ismedicalcard;
        this.key = key;
        this.value = value;
        this.description = description;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.districtId = districtId;
        this.address = address;
        this.createtime = createtime;
        this.isMobile = is_mobile;
        this.isbarcode = is_barcode;
        this.isprint = is_print;
        this.isprehospitalwcf = is_prehospitalwcf;
        this.isdel = is_del;
        this.prehospitalurl = prehospitalurl;
        this.status = status;
        this.logo = logo;
        this.isidcard = isidcard;
        this.regNeedCard=regNeedCard;
        this.payTypes=payTypes;
        this.singleRechargeMax=singleRechargeMax;
        this.isCancelReg=isCancelReg;
        this.isCancelAppReg=isCancelAppReg;
    }

    /**
     * Only hid is boxed here; provinceId, cityId, districtId, status and isOrder stay null. For
     * example, new Hospital(5, ...) sets hid to Integer 5 but leaves provinceId null, so code that
     * unboxes provinceId fails on objects built this way. ismedicalcard through isdel, isidcard
     * and address also stay null.
     */
    public Hospital(int hid, String name, String code, String logo,String orderNotice,String treatmentNotice,String city,String district,String level,String type,String districtName,String cityName,String regNeedCard,String payTypes,String singleRechargeMax,String isCancelReg,String isCancelAppReg) {
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.logo = logo;
        this.orderNotice = orderNotice;
        this.treatmentNotice = treatmentNotice;
        this.city = city;
        this.district = district;
        this.level = level;
        this.type = type;
        this.districtName = districtName;
        this.cityName = cityName;
        this.regNeedCard=regNeedCard;
        this.payTypes=payTypes;
        this.singleRechargeMax=singleRechargeMax;
        this.isCancelReg=isCancelReg;
        this.isCancelAppReg=isCancelAppReg;
    }

    /**
     * Omits isidcard, regNeedCard, payTypes, singleRechargeMax, isCancelReg, isCancelAppReg,
     * latitude, longtitude and ischeckup, so a log line cannot confirm those values. A new field
     * must be added here by hand to appear.
     */
    @Override
    public String toString() {
        return "Hospital{" +
                "hid=" + hid +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", ismedicalcard='" + ismedicalcard + '\'' +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", description='" + description + '\'' +
                ", provinceId=" + provinceId +
                ", cityId=" + cityId +
                ", districtId=" + districtId +
                ", districtName='" + districtName + '\'' +
                ", address='" + address + '\'' +
                ", createtime='" + createtime + '\'' +
                ", isMobile='" + isMobile + '\'' +
                ", isbarcode='" + isbarcode + '\'' +
                ", isprint='" + isprint + '\'' +
                ", isprehospitalwcf='" + isprehospitalwcf + '\'' +
                ", isdel='" + isdel + '\'' +
                ", prehospitalurl='" + prehospitalurl + '\'' +
                ", status=" + status +
                ", logo='" + logo + '\'' +
                ", level='" + level + '\'' +
                ", type='" + type + '\'' +
                ", orderNotice='" + orderNotice + '\'' +
                ", treatmentNotice='" + treatmentNotice + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", isOrder=" + isOrder +
                ", cityName='" + cityName + '\'' +
                ", provinceName='" + provinceName + '\'' +
                ", pkregHospitalId='" + pkregHospitalId + '\'' +
                ", isregHospitalId='" + isregHospitalId + '\'' +
                '}';
    }
}
