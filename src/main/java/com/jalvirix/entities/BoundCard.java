/*
 * Holds one medical card bound to a user, with card, hospital and area fields each mapped by an
 * xUtils @Column to a lowercase column. Every field is a String, including isBind. The class has
 * no @Table or @Id of its own.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;

import java.io.Serializable;

/**
 * 用户就诊卡
 */
public class BoundCard implements Serializable {

    /**
     * 卡唯一标识
     */
    @Column(column = "pkcard")
    public String pkCard;
    /**
     * 卡号
     */
    @Column(column = "cardno")
    public String cardNo;
    /**
     * Stored in column riid as a String, like the rest.
     */
    @Column(column = "riid")
    public String riId;
    /**
     * 卡类型
     */
    @Column(column = "cardtype")
    public String cardType;
    /**
     * 卡类型名称
     */
    @Column(column = "cardTypeName")
    public String cardTypeName;
    /**
     * 医院编码
     */
    @Column(column = "hospitalcode")
    public String hospitalCode;
    /**
     * 医院名称
     */
    @Column(column = "hospitalname")
    public String hospitalName;
    /**
     * area and areaName are separate columns, so a code and its display name can be saved side by
     * side.
     */
    @Column(column = "area")
    public String area;
    @Column(column = "areaname")
    public String areaName;
    /**
     * 是否绑卡
     */
    @Column(column = "isbind")
    public String isBind;

}
