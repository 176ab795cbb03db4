/*
 * Stores a uuid, two int ids, hospital and department names, a check time and a file path as one
 * UploadCacheInfo row. The class declares no constructor beyond the implicit one.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "UploadCacheInfo")
public class UploadCacheInfo extends BaseEntity {
    @Column(column = "uuid")
    public String uuid;

    @Column(column = "fid")
    public int fid;

    /**
     * uid is an int here, while most neighbouring entities hold uid as a String.
     */
    @Column(column = "uid")
    public int uid;

    @Column(column = "hospitalName")
    public String hospitalName;

    @Column(column = "department")
    public String department;

    @Column(column = "checkTime")
    public String checkTime;

    @Column(column = "filePath")
    public String filePath;

    /**
     * uuid and uid are not printed, so two entries that differ only in those fields print
     * identically.
     */
    @Override
    public String toString() {
        return "UploadCacheInfo{" +
                "fid=" + fid +
                ", hospitalName='" + hospitalName + '\'' +
                ", department='" + department + '\'' +
                ", checkTime='" + checkTime + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
