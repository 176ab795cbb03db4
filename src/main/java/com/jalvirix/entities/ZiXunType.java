/*
 * Stored in xUtils table ZiXunType. The class inherits BaseEntity's Integer id as the key and adds
 * code, name, parent, level and number columns. parentId and bsLevel are Strings here, while
 * SubCategory holds the same ideas as Integers.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "ZiXunType")
public class ZiXunType extends BaseEntity implements Serializable {

    @Column(column = "tid")
    public String tid;
    @Column(column = "bsCode")
    public String bsCode;
    @Column(column = "bsName")
    public String bsName;
    @Column(column = "parentId")
    public String parentId;
    @Column(column = "bsLevel")
    public String bsLevel;
    @Column(column = "bsNumber")
    public int bsNumber;

    /**
     * Every String starts null, bsNumber starts 0 and the inherited id starts null.
     */
    public ZiXunType() {

    }

    /**
     * Does not set the inherited id.
     */
    public ZiXunType(String tid, String bsCode, String bsName, String parentId, String bsLevel, int bsNumber) {
        this.tid = tid;
        this.bsCode = bsCode;
        this.bsName = bsName;
        this.parentId = parentId;
        this.bsLevel = bsLevel;
        this.bsNumber = bsNumber;
    }

    /**
     * The inherited id is left out of the output.
     */
    @Override
    public String toString() {
        return "ZiXunType{" +
                "tid='" + tid + '\'' +
                ", bsCode='" + bsCode + '\'' +
                ", bsName='" + bsName + '\'' +
                ", parentId='" + parentId + '\'' +
                ", bsLevel='" + bsLevel + '\'' +
                ", bsNumber=" + bsNumber +
                '}';
    }
}
