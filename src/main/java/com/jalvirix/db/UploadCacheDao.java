package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.UploadCacheInfo;

import java.util.List;

/**
 * Static access to UploadCacheInfo rows; every call builds a new DbHelper.
 */
public class UploadCacheDao {

    public static UploadCacheInfo findOne(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<UploadCacheInfo> db = new DbHelper<>(cx, UploadCacheInfo.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<UploadCacheInfo> findAll(Context context) {
        DbHelper<UploadCacheInfo> db = new DbHelper<UploadCacheInfo>(context, UploadCacheInfo.class);
        return db.findAll();
    }

    public static void update(Context context, UploadCacheInfo entity) {
        DbHelper<UploadCacheInfo> db = new DbHelper<UploadCacheInfo>(context, UploadCacheInfo.class);
        // Calls DbHelper.update with no column list, unlike the update methods of the other DAOs.
        db.update(entity);
    }

    public static void insert(Context context, UploadCacheInfo entity) {
        DbHelper<UploadCacheInfo> db = new DbHelper<UploadCacheInfo>(context, UploadCacheInfo.class);
        db.save(entity);
    }

    public static void delete(Context context, UploadCacheInfo uploadCacheInfo) {
        DbHelper<UploadCacheInfo> db = new DbHelper<UploadCacheInfo>(context, UploadCacheInfo.class);
        db.delete(uploadCacheInfo);
    }

    public static void clear(Context context) {
        DbHelper<UploadCacheInfo> db = new DbHelper<UploadCacheInfo>(context, UploadCacheInfo.class);
        // Calls DbHelper.deleteAll with no filter; delete removes a single entry.
        db.deleteAll();
    }
}
