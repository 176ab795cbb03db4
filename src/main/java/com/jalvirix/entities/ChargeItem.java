/*
 * One charge line item that Gson fills from lowercase JSON keys. Amount, quantity and price all
 * arrive as Strings, so they need parsing before any arithmetic.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChargeItem implements Serializable {

	@SerializedName("itemname")
	public String itemName;
	@SerializedName("amount")
	public String amount;
	@SerializedName("quantity")
	public String quantity;
	@SerializedName("itemprice")
	public String itemPrice;
	@SerializedName("unit")
	public String unit;

}
