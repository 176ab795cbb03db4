/*
 * Static wrappers that save, query, update and delete ExceptionIndexAbnormal rows in the shared
 * local database. Each method builds a new DbHelper for ExceptionIndexAbnormal, which opens the
 * database and creates the table if it is missing, then makes one helper call. Database errors are
 * printed and swallowed inside the helper, so callers get null or nothing instead of an exception.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ExceptionIndexAbnormal;

import java.util.List;

public class AbnormalExceptionIndexDao {

	public static void saveAbnormalIndexList(Context context,
			List<ExceptionIndexAbnormal> indexs) {
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(
				context, ExceptionIndexAbnormal.class);
		dbHelper.saveAll(indexs);
	}

	/**
	 * where is a raw condition expression. sql is the comma separated ORDER BY column list, and
	 * isPlus makes every listed column descending. Returns null if the query fails.
	 */
	public static List<ExceptionIndexAbnormal> findAbnormalIndexList(
			Context context, String where, String sql, boolean isPlus) {
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(
				context, ExceptionIndexAbnormal.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static ExceptionIndexAbnormal findAbnormalIndex(
			Context context, String where, String sql, boolean isPlus) {
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(
				context, ExceptionIndexAbnormal.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	/**
	 * 
	 * 描 述：列表删除
	 *
	 */
	public static void deleteAbnormalIndexList(Context context, List<ExceptionIndexAbnormal> indexList){
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(context, ExceptionIndexAbnormal.class);
		dbHelper.deleteList(indexList);
	}
	
	/**
	 * 
	 * 描 述：删除
	 *
	 */
	public static void deleteAbnormalIndex(Context context, ExceptionIndexAbnormal index){
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(context, ExceptionIndexAbnormal.class);
		dbHelper.delete(index);
	}
	
	/**
	 * bean holds the names of the columns to write from oldBean. If none are given, an empty array
	 * reaches DbHelper.update.
	 */
	public static void updateAbnormalIndex(Context context, ExceptionIndexAbnormal oldBean, String... bean){
		DbHelper<ExceptionIndexAbnormal> dbHelper = new DbHelper<ExceptionIndexAbnormal>(context, ExceptionIndexAbnormal.class);
		dbHelper.update(oldBean, bean);
	}
	
}
