/*
 * Pairs a uid with an isWarn int through xUtils column annotations. Unlike its neighbours, it
 * carries no @Table annotation.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;

public class MsgRemind extends BaseEntity {

	@Column(column = "uid")
	public String uid;

	@Column(column = "isWarn")
	public int isWarn = 0;

	public MsgRemind() {
	}

	public MsgRemind(String uid, int isWarn) {
		this.uid = uid;
		this.isWarn = isWarn;
	}
}
