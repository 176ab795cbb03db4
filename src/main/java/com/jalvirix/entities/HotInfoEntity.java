/*
 * Stores a title and content pair as a row of the "HotInfoEntity" table through the column
 * annotations. The two-argument constructor fills both fields, and toString prints them for
 * logging.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HotInfoEntity")
public class HotInfoEntity extends BaseEntity {

    @Column(column = "title")
    public String title;


    @Column(column = "content")
    public String content;


    public HotInfoEntity() {
    }


    public HotInfoEntity(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "HotInfoEntity{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
