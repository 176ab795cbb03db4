package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.InfoMessage;

import java.util.List;

/**
 * Static access to InfoMessage rows. deleteWhere and updateField write raw SQL against the ZiXun
 * table instead of going through the entity mapping.
 */
public class InfoMessageDao {
    public static List<InfoMessage> findAll(Context context) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        return db.findAll();
    }

    public static void deleteAll(Context cx, List<InfoMessage> us){
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(cx, InfoMessage.class);
        db.deleteList(us);
    }

    public static void insertAll(Context cx, List<InfoMessage> us){
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(cx, InfoMessage.class);
        db.saveAll(us);
    }

    public static void insert(Context context, InfoMessage us){
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        db.save(us);
    }

    public static InfoMessage findOne(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(cx, InfoMessage.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<InfoMessage> findList(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(cx, InfoMessage.class);
        return db.findList(where, orderBy, orderType);
    }

    /**
     * page and pageSize are passed straight to DbHelper.findPage and are not checked here.
     */
    public static List<InfoMessage> findPage(Context cx, String where, String orderBy, boolean orderType, int page, int pageSize) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(cx, InfoMessage.class);
        return db.findPage(where, orderBy, orderType, page, pageSize);
    }

    public static void update(Context context, InfoMessage entity, String... cols) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        db.update(entity, cols);
    }

    public static void updateAll(Context context, List<InfoMessage> entity, String... cols) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        db.updateAll(entity, cols);
    }

    /**
     * where is appended verbatim after WHERE, so it must be a complete SQL condition with its own
     * quoting.
     */
    public static void deleteWhere(Context context, String where) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        String sql = "DELETE FROM ZiXun WHERE " + where;
        db.execNonQuery(sql);
    }

    public static void updateField(Context context, String where, String field, String value) {
        DbHelper<InfoMessage> db = new DbHelper<InfoMessage>(context, InfoMessage.class);
        // 单引号转义，避免值中的引号破坏SQL
        String escaped = value == null ? null : value.replace("'", "''");
        // Only value is escaped; field and where go in verbatim. Example: value it's becomes
        // 'it''s', and a null value writes NULL.
        String sql = "UPDATE  ZiXun SET " + field + "=" + (escaped == null ? "NULL" : "'" + escaped + "'") + " WHERE " + where;
        db.execNonQuery(sql);
    }
}
