package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 地区：type 0 为省，1 为省下的城市（pid 为省的 uid）
 */
@Table(name = "Area")
public class Area extends BaseEntity {
    @Column(column = "uid")
    public int uid;    //服务器的地区id
    @Column(column = "name")
    public String name;
    /**
     * For a city this holds the province's uid.
     */
    @Column(column = "pid")
    public int pid;    //上级地区id
    @Column(column = "iscustomer")
    public int iscustomer;
    @Column(column = "nodelevel")
    public int nodelevel;
    @Column(column = "type")
    public int type;

    public Area() {
    }

    /**
     * Leaves type at 0, which means a province; set it to 1 for a city.
     */
    public Area(int uid, String name, int pid, int iscustomer, int nodelevel) {
        this.uid = uid;
        this.name = name;
        this.pid = pid;
        this.iscustomer = iscustomer;
        this.nodelevel = nodelevel;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
