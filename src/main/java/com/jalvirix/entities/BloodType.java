/*
 * Maps the BloodType table, whose only declared column is a name; the one-argument constructor
 * sets it and the empty one leaves it null.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "BloodType")
public class BloodType extends BaseEntity {
    @Column(column = "name")
    public String name;

    public BloodType() {
    }

    public BloodType(String name) {
        this.name = name;
    }
}
