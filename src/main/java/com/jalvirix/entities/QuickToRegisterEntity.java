/*
 * Holds a registration-related record in the QuickToRegisterEntity table. It shares many column
 * names with MyRegisterHospitalEntity but lacks that class's mid, riid, queue, card, fee and
 * schedule fields, and it adds hospitalnotice. It is Serializable, so an instance can travel by
 * Java serialization, and it declares no toString of its own.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "QuickToRegisterEntity")
public class QuickToRegisterEntity extends BaseEntity implements Serializable {

	@Column(column = "reghistoryid")
	public String reghistoryid;

	@Column(column = "doctorid")
	public String doctorid;

	@Column(column = "reserveid")
	public String reserveid;

	@Column(column = "password")
	public String password;

	@Column(column = "hospitalid")
	public String hospitalid;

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

	@Column(column = "regdate")
	public String regdate;

	@Column(column = "regtime")
	public String regtime;

	@Column(column = "doctorspecialty")
	public String doctorspecialty;

	/**
	 * The int flag and count columns stay 0 when never set, for instance after the no-arg
	 * constructor.
	 */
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

	@Column(column = "hospitalnotice")
	public String hospitalnotice;

	/**
	 * Leaves all fields null or 0 for a mapper or caller to fill.
	 */
	public QuickToRegisterEntity() {
		super();
	}

	/**
	 * Takes 18 positional values. password, isexpert and hospitalnotice are not parameters and
	 * stay null. Unlike MyRegisterHospitalEntity's constructor there is no riid, so the two
	 * argument lists are not interchangeable.
	 */
	public QuickToRegisterEntity(String reghistoryid, String doctorid,
			String reserveid, String hospitalid, int status,
			String hospitalname, String departmentname, String doctorname,
			String doctorphoto, String doctorrank, String realname,
			String regdate, String regtime, String doctorspecialty,
			int isreviewed, int countofcollection, int countofreghistory,
			int countofreview) {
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
	}
}
