/*
 * Holds one payment record, which Gson parses from JSON using the @SerializedName keys and xUtils
 * stores in traderecordinfo. The same class also serves as a section header: buideSection builds
 * an instance that carries only a time text and a total, with -1 markers and empty strings
 * elsewhere. The 19-argument constructor leaves the biz, pay-summary and last-time fields to Gson
 * or direct assignment.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "traderecordinfo")
public class TradeRecordInfo extends BaseEntity {

	/**
	 * These are Integer rather than int, so they can be null; buideSection sets tid, tradeTime and
	 * type to -1.
	 */
	@Column(column = "tradetime")
	public Integer tradeTime;

	@Column(column = "type")
	public Integer type;

	@Column(column = "tid")
	public Integer tid;

	@Column(column = "completeTime")
	@SerializedName("bsCompleteTime")
	public String completeTime;

	// 交易金额
	@Column(column = "totalcount")
	@SerializedName("bsTotalAmount")
	public Double totalCount;

	// 交易金额
	@Column(column = "tradeCount")
	public Double tradeCount;

	// 支付科室
	@Column(column = "departName")
	@SerializedName("bsDeptName")
	public String departName;

	@Column(column = "bizId")
	@SerializedName("bsBizId")
	public String bizId;

	@Column(column = "bizType")
	@SerializedName("bsBizType")
	public int bizType;

	/**
	 * totalAmount is a String read from JSON key totalAmount. It is separate from the Double
	 * totalCount, which Gson fills from bsTotalAmount.
	 */
	@Column(column = "totalAmount")
	@SerializedName("totalAmount")
	public String totalAmount;

	@Column(column = "payTime")
	@SerializedName("payTime")
	public String payTime;

	@Column(column = "totalNumber")
	@SerializedName("totalNumber")
	public int totalNumber;

	/**
	 * The field bastTime is backed by column lastTime and JSON key bsLastTime.
	 */
	@Column(column = "lastTime")
	@SerializedName("bsLastTime")
	public String bastTime;

	@Column(column = "payMonth")
	@SerializedName("payMonth")
	public String payMonth;

	// 就诊卡号
	@Column(column = "cardNo")
	@SerializedName("bsCardNo")
	public String cardNo;

	// 家庭编号
	@Column(column = "familyID")
	@SerializedName("riid")
	public String familyID;

	@Column(column = "outpatientId")
	@SerializedName("outpatientId")
	public String outpatientId;

	// 医院名称
	@Column(column = "hospitalName")
	@SerializedName("bsHospitalName")
	public String hospitalName;

	// 就诊人姓名
	@Column(column = "patientName")
	@SerializedName("bsPatientName")
	public String patientName;

	// 支付状态
	@Column(column = "payStatus")
	@SerializedName("bsPayStatus")
	public String payStatus;

	// 就诊人标识
	@Column(column = "uid")
	@SerializedName("uid")
	public String uid;

	@Column(column = "payType")
	@SerializedName("bsPayType")
	public String payType;

	@Column(column = "visitNo")
	@SerializedName("bsVisitNo")
	public String visitNo;

	@Column(column = "orderNo")
	@SerializedName("bsOrderNo")
	public String orderNo;

	@Column(column = "status")
	@SerializedName("bsState")
	public String status;

	@Column(column = "issection")
	public int isSection;

	public TradeRecordInfo() {
	}

	/**
	 * The last argument is an Integer unboxed into the int isSection, so passing null throws
	 * NullPointerException.
	 */
	public TradeRecordInfo(Integer tid, String completeTime,
			Double totalCount, Double tradeCount, String departName,
			String cardNo, String familyID, String outpatientId,
			String hospitalName, String payStatus, String patientName,
			String uid, String payType, String visitNo, String orderNo,
			String status, Integer tradeTime, Integer type, Integer isSection) {
		this.tid = tid;
		this.completeTime = completeTime;
		this.totalCount = totalCount;
		this.tradeCount = tradeCount;
		this.departName = departName;
		this.cardNo = cardNo;
		this.familyID = familyID;
		this.outpatientId = outpatientId;
		this.hospitalName = hospitalName;
		this.payStatus = payStatus;
		this.patientName = patientName;
		this.uid = uid;
		this.payType = payType;
		this.visitNo = visitNo;
		this.orderNo = orderNo;
		this.status = status;
		this.tradeTime = tradeTime;
		this.type = type;
		this.isSection = isSection;
	}

	/**
	 * For example, buideSection(t, 120.5) yields tid, tradeTime, type and isSection of -1,
	 * tradeCount 0.0, totalCount 120.5 and completeTime t. The twelve String parameters from
	 * departName to status are all set to "".
	 */
	public static TradeRecordInfo buideSection(String completeTime,
			Double totalCount) {
		return new TradeRecordInfo(-1, completeTime, totalCount, 0.0, "", "",
				"", "", "", "", "", "", "", "", "", "", -1, -1, -1);
	}
}
