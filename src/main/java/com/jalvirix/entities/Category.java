/*
 * Describes a catalog entry that is both a table row, through xUtils @Column names, and a JSON
 * object, through Gson @SerializedName keys, and the two names often differ. Nested data is held
 * either as text or as Message, InfoMessage and SubCategory objects. Integer fields stay null when
 * their JSON key is absent, while the primitive date falls back to 0.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "category")
public class Category extends BaseEntity {

    // 一级栏目----------------------------------------
    @Column(column = "cid")
    @SerializedName("cid")
    public Integer cid;
    // 栏目名称
    @Column(column = "name")
    @SerializedName("bsName")
    public String name;
    /**
     * Key and column share one spelling here, unlike name, code, level, iconUrl and number, which
     * read bsName, bsCode, bsLevel, bsPicUrl and bsNumber from JSON.
     */
    @Column(column = "bshospitalCode")
    @SerializedName("bshospitalCode")
    public String bshospitalCode;
    // 标题
    @Column(column = "title")
    @SerializedName("title")
    public String title;
    // 栏目代码
    @Column(column = "code")
    @SerializedName("bsCode")
    public String code;
    // 栏目级别
    @Column(column = "level")
    @SerializedName("bsLevel")
    public Integer level;
    // 图片链接地址
    @Column(column = "iconUrl")
    @SerializedName("bsPicUrl")
    public String iconUrl;
    // 辨识编号
    @Column(column = "number")
    @SerializedName("bsNumber")
    public Integer number;
    // 状态
    @Column(column = "state")
    @SerializedName("state")
    public Integer state;
    // 日期
    @Column(column = "date")
    @SerializedName("date")
    public long date;
    // 提醒内容
    @Column(column = "remindMessageJson")
    @SerializedName("remindContent")
    public String remindMessageJson;
    // 扩展的信息
    @Column(column = "infoMessageJson")
    @SerializedName("msgContent")
    public String infoMessageJson;
    // 提醒信息
    @Column(column = "remindMessage")
    @SerializedName("remindMessage")
    public Message remindMessage;
    @Column(column = "infoMessage")
    @SerializedName("infoMessage")
    // 档案信息
    public InfoMessage infoMessage;

    // 二级以及二级以上栏目－－－－－－－－－－
    @Column(column = "subCategory")
    @SerializedName("subCategory")
    public SubCategory subCategory;
    /**
     * The JSON key children fills this single text field, so renaming the column alone leaves JSON
     * parsing untouched.
     */
    @Column(column = "subcategoryArray")
    @SerializedName("children")
    public String subcategoryArray;
}
