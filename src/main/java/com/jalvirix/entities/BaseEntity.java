/*
 * Abstract base that gives xUtils-mapped subclasses a shared Integer primary key stored in column
 * id.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Id;

public abstract class BaseEntity {

    @Id(column = "id")
    public Integer id;

}
