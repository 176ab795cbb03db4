/*
 * Maps one row of the MessageTrackPoint table through xUtils annotations. Each row holds a read
 * flag, a count, mid and uid keys, and a time value, which is stored in the column named
 * completeTime.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MessageTrackPoint")
public class MessageTrackPoint extends BaseEntity {

    @Column(column = "isRead")
    public int isRead;

    @Column(column = "count")
    public long count;

    @Column(column = "mid")
    public long mid;

    @Column(column = "uid")
    public String uid;

    @Column(column = "completeTime")
    public long time;
}
