/*
 * Static helpers that find, save, update and delete CacheInfo2BookingRegister rows. Each builds a
 * new DbHelper for that class, so its table is created if needed, and makes one call. Database
 * errors are printed inside the helper, and the finders then return null.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.CacheInfo2BookingRegister;

import java.util.List;

public class CacheInfo2BookingRegisterDao {

	public static CacheInfo2BookingRegister findBookingRegister(Context context,
			String where, String sql, boolean isPlus) {
		// sql and isPlus are the ORDER BY column list and the descending flag. Only the first row
		// of the ordered result is returned.
		DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(
				context, CacheInfo2BookingRegister.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	public static List<CacheInfo2BookingRegister> findBookingRegisterList(Context context, String where,
                                                                  String sql, boolean isPlus) {
		DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(context,
				CacheInfo2BookingRegister.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	public static void updateBookingRegister(Context context,
			CacheInfo2BookingRegister entity) {
		// No column names are passed, so DbHelper.update receives an empty array.
		DbHelper<CacheInfo2BookingRegister> db = new DbHelper<CacheInfo2BookingRegister>(
				context, CacheInfo2BookingRegister.class);
		db.update(entity);
	}

	public static void saveBookingRegister(Context context,
			CacheInfo2BookingRegister entity) {
		DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(
				context, CacheInfo2BookingRegister.class);
		dbHelper.save(entity);
	}

	/**
	 * 
	 * 描 述：删除本地缓存的预约挂号表单
	 * 
	 */
	public static void deleteBookingRegister(Context context,
			CacheInfo2BookingRegister entity) {
		DbHelper<CacheInfo2BookingRegister> db = new DbHelper<CacheInfo2BookingRegister>(
				context, CacheInfo2BookingRegister.class);
		db.delete(entity);
	}
}
