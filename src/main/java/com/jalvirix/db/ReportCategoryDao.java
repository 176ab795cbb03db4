package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ReportCategory;

import java.util.List;

/**
 * Static access to ReportCategory rows; a new DbHelper is made on each call.
 */
public class ReportCategoryDao {


//  查找所有
    public static List<ReportCategory> findAll(Context context) {
        DbHelper<ReportCategory> db = new DbHelper<ReportCategory>(context, ReportCategory.class);
        return db.findAll();
    }

//  查找列表
    public static List<ReportCategory> findList(Context context, String where, String order, boolean desc) {
        DbHelper<ReportCategory> db = new DbHelper<ReportCategory>(context, ReportCategory.class);
        return db.findList(where, order, desc);
    }

//  插入列表
    public static void insertAll(Context cx, List<ReportCategory> us){
        DbHelper<ReportCategory> db = new DbHelper<ReportCategory>(cx, ReportCategory.class);
        db.saveAll(us);
    }

    /**
     * Calls DbHelper.deleteAll with no filter, unlike the list-based deletes in other DAOs.
     */
    public static void clear(Context cx){
        DbHelper<ReportCategory> db = new DbHelper<ReportCategory>(cx, ReportCategory.class);
        db.deleteAll();
    }

//  查找一
    public static ReportCategory findOne(Context cx, String where, String orderBy, boolean orderType) {
        // where, orderBy and orderType go to findFirst unchanged.
        DbHelper<ReportCategory> db = new DbHelper<ReportCategory>(cx, ReportCategory.class);
        return db.findFirst(where, orderBy, orderType);
    }


}
