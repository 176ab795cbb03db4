/*
 * Stores one collected content item for a uid in the MyCollectEntity table. Every column is a
 * String, including the count fields and the bsIs* fields.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MyCollectEntity")
public class MyCollectEntity extends BaseEntity {

	@Column(column = "uid")
	public String uid;

	@Column(column = "pkCmsCatalog")
	public String pkCmsCatalog;

	@Column(column = "sid")
	public String sid;

	@Column(column = "bsTitle")
	public String bsTitle;

	@Column(column = "bsSubTitle")
	public String bsSubTitle;

	@Column(column = "bsPicUrl")
	public String bsPicUrl;

	@Column(column = "bsAuthor")
	public String bsAuthor;

	@Column(column = "bsSource")
	public String bsSource;

	@Column(column = "bsDescription")
	public String bsDescription;

	@Column(column = "bsCountOfCollection")
	public String bsCountOfCollection;

	@Column(column = "bsCountOfAgree")
	public String bsCountOfAgree;

	@Column(column = "bsCountOfRead")
	public String bsCountOfRead;

	@Column(column = "bsCountOfShare")
	public String bsCountOfShare;

	@Column(column = "bsIsCollected")
	public String bsIsCollected;

	@Column(column = "bsIsAgreed")
	public String bsIsAgreed;

	@Column(column = "bsFileName")
	public String bsFileName;

	public MyCollectEntity() {
	}

	/**
	 * Fills only uid, pkCmsCatalog and the six descriptive fields. sid, the four bsCountOf*
	 * fields, bsIsCollected, bsIsAgreed and bsFileName stay null. All parameters are positional
	 * Strings, so two swapped arguments still compile.
	 */
	public MyCollectEntity(String uid, String pkCmsCatalog, String bsTitle,
			String bsSubTitle, String bsPicUrl, String bsAuthor,
			String bsSource, String bsDescription) {
		super();
		this.uid = uid;
		this.pkCmsCatalog = pkCmsCatalog;
		this.bsTitle = bsTitle;
		this.bsSubTitle = bsSubTitle;
		this.bsPicUrl = bsPicUrl;
		this.bsAuthor = bsAuthor;
		this.bsSource = bsSource;
		this.bsDescription = bsDescription;
	}

	/**
	 * Prints the same eight fields the constructor sets, each single-quoted, so a null shows as
	 * 'null'. sid, the counts, the bsIs* fields and bsFileName are not included.
	 */
	@Override
	public String toString() {
		return "MyCollectEntity{" + "uid='" + uid + '\'' + ", pkCmsCatalog='"
				+ pkCmsCatalog + '\'' + ", bsTitle='" + bsTitle + '\''
				+ ", bsSubTitle='" + bsSubTitle + '\'' + ", bsPicUrl='"
				+ bsPicUrl + '\'' + ", bsAuthor='" + bsAuthor + '\''
				+ ", bsSource='" + bsSource + '\'' + ", bsDescription='"
				+ bsDescription + '\'' + '}';
	}
}
