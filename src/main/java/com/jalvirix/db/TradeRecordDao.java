package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.TradeRecordInfo;

import java.util.List;

/**
 * Static access to TradeRecordInfo rows; each method creates its own DbHelper.
 */
public class TradeRecordDao {

    public static List<TradeRecordInfo> findAll(Context context) {
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(context, TradeRecordInfo.class);
        return db.findAll();
    }

    public static List<TradeRecordInfo> findList(Context context, String where, String order, boolean desc) {
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(context, TradeRecordInfo.class);
        return db.findList(where, order, desc);
    }

    public static void insertAll(Context cx, List<TradeRecordInfo> us){
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(cx, TradeRecordInfo.class);
        db.saveAll(us);
    }

    public static void clear(Context cx){
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(cx, TradeRecordInfo.class);
        // Calls DbHelper.deleteAll with no filter.
        db.deleteAll();
    }

    public static TradeRecordInfo findOne(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(cx, TradeRecordInfo.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<TradeRecordInfo> findPage(Context cx,  String where, String order, boolean desc, int currentPage, int pageSize) {
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(cx, TradeRecordInfo.class);
        // currentPage and pageSize pass straight to DbHelper.findPage and are not checked here.
        return db.findPage(where, order, desc, currentPage, pageSize);
    }

    public static void deleteWhere(Context context, String where) {
        DbHelper<TradeRecordInfo> db = new DbHelper<TradeRecordInfo>(context, TradeRecordInfo.class);
        // where is appended verbatim to a DELETE on traderecordinfo, so it must be a full SQL
        // condition with its own quoting.
        String sql = "DELETE FROM traderecordinfo WHERE " + where;
        db.execNonQuery(sql);
    }
}
