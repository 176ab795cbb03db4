/*
 * Holds one followed doctor's details as xUtils-mapped String columns in the MyAttentionEntity
 * table, with attended kept as text.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MyAttentionEntity")
public class MyAttentionEntity extends BaseEntity {

	@Column(column = "doctorid")
	public String doctorid;

	@Column(column = "doctorphoto")
	public String doctorphoto;

	@Column(column = "hospitalname")
	public String hospitalname;

	@Column(column = "departmentname")
	public String departmentname;

	@Column(column = "departmentid")
	public String departmentid;

	@Column(column = "doctorrank")
	public String doctorrank;

	@Column(column = "doctorname")
	public String doctorname;

	/**
	 * Starts as the text "false" rather than null, so a row built by the no-arg constructor still
	 * has a value. The seven-argument constructor replaces it with whatever it is given, null
	 * included.
	 */
	@Column(column = "attended")
	public String attended = "false";

	public MyAttentionEntity() {
	}

	/**
	 * departmentid is not a parameter, so instances built here keep it null until it is set
	 * directly.
	 */
	public MyAttentionEntity(String doctorid, String doctorphoto,
			String hospitalname, String departmentname, String doctorrank,
			String doctorname, String attended) {
		this.doctorid = doctorid;
		this.doctorphoto = doctorphoto;
		this.hospitalname = hospitalname;
		this.departmentname = departmentname;
		this.doctorrank = doctorrank;
		this.doctorname = doctorname;
		this.attended = attended;
	}

}
