/*
 * Carries one inpatient stay record that Gson fills from lowercase JSON keys, covering the
 * patient, ward, dates and fee totals. Every field is a String, including the dates, the day count
 * and the money, so any date comparison or arithmetic needs parsing first.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HospitalStay implements Serializable {

	/** 住院号 **/
	@SerializedName("stayhospitalnum")
	public String stayHospitalNum;
	/** 病人姓名 **/
	@SerializedName("patientname")
	public String patientName;
	/** 电话号码 **/
	@SerializedName("phonenum")
	public String phoneNum;
	/** 入院时间 **/
	@SerializedName("stayhospitaldate")
	public String stayHospitalDate;
	/** 出院时间 **/
	@SerializedName("leavehospitaldate")
	public String leaveHospitalDate;
	/** 科室名称 **/
	@SerializedName("departmentname")
	public String departmentName;
	/** 病区 **/
	@SerializedName("bingqu")
	public String bingQu;
	/** 诊断 **/
	@SerializedName("zhenduan")
	public String diagnosis;
	/** 性别 **/
	@SerializedName("patientsex")
	public String patientSex;
	/** 生日 **/
	@SerializedName("birthday")
	public String birthday;
	/**
	 * Raw String from key inflag; nothing here interprets its values.
	 */
	@SerializedName("inflag")
	public String inFlag;
	/** 病床号 **/
	@SerializedName("bednum")
	public String bedNum;
	/** 可用金额 **/
	@SerializedName("feebalance")
	public String feeBalance;
	/** 费用总额 **/
	@SerializedName("sumfee")
	public String sumFee;
	/**
	 * Stay length as text from key days; it is not computed from the two dates.
	 */
	@SerializedName("days")
	public String days;
	/**
	 * serialNum and cardType come straight from their keys as Strings.
	 */
	@SerializedName("serialnum")
	public String serialNum;
	@SerializedName("cardtype")
	public String cardType;

}
