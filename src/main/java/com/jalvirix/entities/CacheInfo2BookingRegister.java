/*
 * Maps the CacheInfo2BookingRegister table with an integer key plus personName, subjection, uid
 * and personId as text; only the implicit constructor exists, so every text field starts null.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CacheInfo2BookingRegister")
public class CacheInfo2BookingRegister extends BaseEntity {
    @Id(column = "id")
    public int id;
    @Column(column = "personName")
    public String personName;
    @Column(column = "subjection")
    public String subjection;
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
}
