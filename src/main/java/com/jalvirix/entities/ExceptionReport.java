/*
 * Maps an ExceptionReport row with user, person and mraid ids, a small image url, and the
 * numOfExItems and numOfItems counts as text, so those counts need parsing before any numeric
 * comparison.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "ExceptionReport")
public class ExceptionReport extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "mraid")
    public String mraid;
    @Column(column = "numOfExItems")
    public String numOfExItems;
    @Column(column = "numOfItems")
    public String numOfItems;
    @Column(column = "smallImageUrl")
    public String smallImageUrl;
}
