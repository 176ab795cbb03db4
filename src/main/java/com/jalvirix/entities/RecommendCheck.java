/*
 * Records a uid with a count and two registration strings in the RecommendCheck table. Other code
 * has to use the public fields, since every accessor is private.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "RecommendCheck")
public class RecommendCheck extends BaseEntity {

	/**
	 * uid starts as an empty string rather than null after the no-arg constructor. The
	 * four-argument constructor replaces it with whatever is passed, null included.
	 */
	@Column(column = "uid")
	public String uid = "";

	@Column(column = "count")
	public int count;

	@Column(column = "registerDay")
	public String registerDay;

	@Column(column = "registerNum")
	public String registerNum;

	public RecommendCheck() {
	}

	public RecommendCheck(String uid, int count, String registerDay,
			String registerNum) {
		this.uid = uid;
		this.count = count;
		this.registerDay = registerDay;
		this.registerNum = registerNum;
	}

	/**
	 * Being private, these accessors can be reached only from inside this class.
	 */
	private String getUid() {
		return uid;
	}

	private void setUid(String uid) {
		this.uid = uid;
	}

	private int getCount() {
		return count;
	}

	private void setCount(int count) {
		this.count = count;
	}

	private String getRegisterDay() {
		return registerDay;
	}

	private void setRegisterDay(String registerDay) {
		this.registerDay = registerDay;
	}

	private String getRegisterNum() {
		return registerNum;
	}

	private void setRegisterNum(String registerNum) {
		this.registerNum = registerNum;
	}

	/**
	 * count prints bare, and the three Strings print single-quoted.
	 */
	@Override
	public String toString() {
		return "RecommendCheck{" + "uid='" + uid + '\'' + ", count=" + count
				+ ", registerDay='" + registerDay + '\'' + ", registerNum='"
				+ registerNum + '\'' + '}';
	}
}
