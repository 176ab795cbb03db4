/*
 * Stores a file name with two companion strings, JiaMi and userFlag, in the PdfModel table. Unlike
 * most neighbouring entities, its fields are private and reached through getters and setters.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "PdfModel")
public class PdfModel extends BaseEntity {

	@Column(column = "fileName")
	private String fileName;

	@Column(column = "jiaMi")
	private String JiaMi;

	@Column(column = "userFlag")
	private String userFlag;

	public PdfModel() {
	}

	public PdfModel(String fileName, String jiaMi, String userFlag) {
		super();
		this.fileName = fileName;
		// No this. prefix is needed, because the field JiaMi and the parameter jiaMi differ in
		// case.
		JiaMi = jiaMi;
		this.userFlag = userFlag;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getJiaMi() {
		return JiaMi;
	}

	public void setJiaMi(String jiaMi) {
		JiaMi = jiaMi;
	}

	public String getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(String userFlag) {
		this.userFlag = userFlag;
	}

	/**
	 * userFlag is not printed.
	 */
	@Override
	public String toString() {
		return "PdfModel [fileName=" + fileName + ", JiaMi=" + JiaMi + "]";
	}
}
