/*
 * One payment entry that Gson fills from lowercase keys, plus a local selection flag. payType is
 * an int here but a String in OutpatientBill.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentRecord implements Serializable {

	@SerializedName("outid")
	public String outId;
	@SerializedName("amount")
	public double amount;
	@SerializedName("paytype")
	public int payType;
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
	public boolean selected;

}
