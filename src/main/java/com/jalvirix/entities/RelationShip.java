/*
 * Stores one name per row in the RelationShip table, set through the one-argument constructor or
 * directly.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "RelationShip")
public class RelationShip extends BaseEntity {

    @Column(column = "name")
    public String name;

    public RelationShip() {
    }

    public RelationShip(String name) {
        this.name = name;
    }
}
