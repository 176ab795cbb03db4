package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ZiXunType;

import java.util.List;

/**
 * Static access to ZiXunType rows; each method builds its own DbHelper.
 */
public class ZiXunTypeDao {
    //  查找所有
    public static List<ZiXunType> findAll(Context context) {
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(context, ZiXunType.class);
        return db.findAll();
    }

    /**
     * Deletes only the listed entities.
     */
    public static void deleteAll(Context cx, List<ZiXunType> us){
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(cx, ZiXunType.class);
        db.deleteList(us);
    }

    public static void insertAll(Context cx, List<ZiXunType> us){
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(cx, ZiXunType.class);
        db.saveAll(us);
    }

//  查找一条
    public static ZiXunType findOne(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(cx, ZiXunType.class);
        return db.findFirst(where, orderBy, orderType);
    }

//  查找列表
    public static List<ZiXunType> findList(Context cx, String where, String orderBy, boolean orderType) {
        // Same arguments as findOne, but every matching row is returned.
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(cx, ZiXunType.class);
        return db.findList(where, orderBy, orderType);
    }

//  更新
    public static void update(Context context, ZiXunType entity, String... cols) {
        DbHelper<ZiXunType> db = new DbHelper<ZiXunType>(context, ZiXunType.class);
        db.update(entity, cols);
    }
}
