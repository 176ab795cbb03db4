/*
 * Result of a payment as Gson reads it from lowercase keys: status, receipt, order and queue
 * details, and barcode. Every field is a String, amount included.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentResult implements Serializable {

	@SerializedName("payresult")
	public String payResult;
	@SerializedName("receipt")
	public String receipt;
	@SerializedName("orderno")
	public String orderNo;
	@SerializedName("amount")
	public String amount;
	@SerializedName("msdepart")
	public String msDepart;
	@SerializedName("msdetail")
	public String msDetail;
	@SerializedName("msqueueno")
	public String msQueueNo;
	@SerializedName("patientname")
	public String patientName;
	@SerializedName("itemname")
	public String itemName;
	@SerializedName("barcode")
	public String barcode;
	@SerializedName("outid")
	public String outId;

}
