/*
 * Static find, save, update and delete calls for CacheInfo rows, each through a new DbHelper that
 * makes sure the table exists. Failures are printed, not thrown.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.CacheInfo;

import java.util.List;

public class CacheInfoDao {

	public static CacheInfo findCacheInfo(Context context, String where,
			String sql, boolean isPlus) {
		// sql is the ORDER BY column list and isPlus its descending flag, not a query.
		DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context,
				CacheInfo.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	public static List<CacheInfo> findCacheInfoList(Context context,
			String where, String sql, boolean isPlus) {
		DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context,
				CacheInfo.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	public static void updateCacheInfo(Context context, CacheInfo entity) {
		// Called with no column names, so an empty array reaches DbHelper.update.
		DbHelper<CacheInfo> db = new DbHelper<CacheInfo>(context,
				CacheInfo.class);
		db.update(entity);
	}

	public static void saveCacheInfo(Context context, CacheInfo entity) {
		DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context,
				CacheInfo.class);
		dbHelper.save(entity);
	}

	/**
	 * 
	 * 描 述：删除本地缓存信息
	 * 
	 */
	public static void deleteCacheInfo(Context context, CacheInfo entity) {
		DbHelper<CacheInfo> db = new DbHelper<CacheInfo>(context,
				CacheInfo.class);
		db.delete(entity);
	}
}
