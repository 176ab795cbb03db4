/*
 * Holds a rid with its ranking and two counts in the RankInfo table, all kept as Strings.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "RankInfo")
public class RankInfo extends BaseEntity {

	@Column(column = "rid")
	public String rid;

	/**
	 * ranking is text, so ordering rows by it compares characters: "10" sorts before "9" unless it
	 * is parsed to a number first.
	 */
	@Column(column = "ranking")
	public String ranking;

	@Column(column = "referrerNum")
	public String referrerNum;

	@Column(column = "recommendNum")
	public String recommendNum;

	public RankInfo() {
	}

	public RankInfo(String rid, String ranking, String referrerNum,
			String recommendNum) {
		this.rid = rid;
		this.ranking = ranking;
		this.referrerNum = referrerNum;
		this.recommendNum = recommendNum;
	}

	/**
	 * Prints each field single-quoted, so numeric values appear as text and a null shows as
	 * 'null'.
	 */
	@Override
	public String toString() {
		return "RankInfo{" + "rid='" + rid + '\'' + ", ranking='" + ranking
				+ '\'' + ", referrerNum='" + referrerNum + '\''
				+ ", recommendNum='" + recommendNum + '\'' + '}';
	}
}
