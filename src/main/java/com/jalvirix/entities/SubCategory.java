/*
 * A category node that Gson fills from JSON and xUtils stores in table subCategory. parentId and
 * level describe its place in a hierarchy, and number holds a count.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "subCategory")
public class SubCategory {

    @Column(column = "id")
    public Integer localId;
    @SerializedName("id")
    @Column(column = "sid")
    public Integer serverId;
    /**
     * JSON bsCode and bsName become the columns code and name.
     */
    @SerializedName("bsCode")
    @Column(column = "code")
    public String code;
    @SerializedName("parentId")
    @Column(column = "parentId")
    public Integer parentId;
    @SerializedName("bsName")
    @Column(column = "name")
    public String name;
    @SerializedName("title")
    @Column(column = "title")
    public String title;
    @SerializedName("content")
    @Column(column = "content")
    public String content;
    /**
     * A primitive long, so a missing key gives 0, while the Integer fields stay null.
     */
    @SerializedName("date")
    @Column(column = "date")
    public long date;
    @SerializedName("state")
    @Column(column = "state")
    public Integer state;
    /**
     * Integer, stored in column "level".
     */
    @SerializedName("bsLevel")
    @Column(column = "level")
    public Integer level;
    @SerializedName("bsNumber")
    @Column(column = "number")
    public Integer number;

}
