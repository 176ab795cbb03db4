/*
 * Static save, query, update and delete helpers for ExceptionIndexNormal rows. Each creates a new
 * DbHelper for ExceptionIndexNormal, so the table is created if absent, and makes a single call.
 * Database errors are printed and swallowed in the helper, so lookups return null on failure.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ExceptionIndexNormal;

import java.util.List;

/**
 * 
 * 描  述：		指标相关
 *
 */
public class NormalExceptionIndexDao {
	public static void saveNormalIndexList(Context context,List<ExceptionIndexNormal> indexs){
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(context,
				ExceptionIndexNormal.class);
		dbHelper.saveAll(indexs);
	}

	public static List<ExceptionIndexNormal> findNormalIndexList(Context context,
			String where, String sql, boolean isPlus) {
		// where is a raw condition expression, sql the ORDER BY column list and isPlus the
		// descending flag for every listed column.
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(context,
				ExceptionIndexNormal.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static ExceptionIndexNormal findNormalIndex(
			Context context, String where, String sql, boolean isPlus) {
		// Only the first row of the ordered result is returned.
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(
				context, ExceptionIndexNormal.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	/**
	 * 描 述：列表删除
	 *
	 */
	public static void deleteNormalIndexList(Context context, List<ExceptionIndexNormal> indexList){
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(context, ExceptionIndexNormal.class);
		dbHelper.deleteList(indexList);
	}
	
	/**
	 * 描 述：删除
	 *
	 */
	public static void deleteNormalIndex(Context context, ExceptionIndexNormal index){
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(context, ExceptionIndexNormal.class);
		dbHelper.delete(index);
	}
	
	public static void updateNormalIndex(Context context, ExceptionIndexNormal oldBean, String... bean){
		DbHelper<ExceptionIndexNormal> dbHelper = new DbHelper<ExceptionIndexNormal>(context, ExceptionIndexNormal.class);
		// bean lists the columns to write from oldBean; with none given, an empty array is passed
		// on.
		dbHelper.update(oldBean, bean);
	}
	
}
