/*
 * One outpatient bill that Gson fills from lowercase keys, with header fields and two ChargeItem
 * lists. amount is a double here, while each ChargeItem keeps its amounts as Strings.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OutpatientBill implements Serializable {

	@SerializedName("outid")
	public String outId;
	@SerializedName("paytype")
	public String payType;
	@SerializedName("itemname")
	public String itemName;
	@SerializedName("orderno")
	public String orderNo;
	@SerializedName("deptname")
	public String deptName;
	@SerializedName("doctorname")
	public String doctorName;
	@SerializedName("createtime")
	public String createTime;
	/**
	 * Parsed as a number, so a missing key leaves 0.0.
	 */
	@SerializedName("amount")
	public double amount;
	@SerializedName("patientname")
	public String patientName;
	@SerializedName("hospitalname")
	public String hospitalName;
	/**
	 * detailsList and noPrintList are separate ChargeItem lists; either stays null when its key is
	 * absent.
	 */
	@SerializedName("detailslist")
	public ArrayList<ChargeItem> detailsList;
	@SerializedName("noprintlist")
	public ArrayList<ChargeItem> noPrintList;

}
