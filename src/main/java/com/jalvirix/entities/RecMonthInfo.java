/*
 * Holds monthly ranking data for a mid in the lowercase-named recmonthinfo table. Every column,
 * count included, is a String.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "recmonthinfo")
public class RecMonthInfo extends BaseEntity {

	@Column(column = "mid")
	public String mid;

	@Column(column = "month")
	public String month;

	@Column(column = "ranking")
	public String ranking;

	@Column(column = "rangeNum")
	public String rangeNum;

	/**
	 * count is text here, whereas MessageTrackPoint and RecommendCheck keep count as a number.
	 * Values copied between them need parsing.
	 */
	@Column(column = "count")
	public String count;

	public RecMonthInfo() {
	}

	public RecMonthInfo(String mid, String month, String ranking,
			String rangeNum, String count) {
		this.mid = mid;
		this.month = month;
		this.ranking = ranking;
		this.rangeNum = rangeNum;
		this.count = count;
	}

	@Override
	public String toString() {
		return "RecMonthInfo{" + "mid='" + mid + '\'' + ", month='" + month
				+ '\'' + ", ranking='" + ranking + '\'' + ", rangeNum='"
				+ rangeNum + '\'' + ", count='" + count + '\'' + '}';
	}
}
