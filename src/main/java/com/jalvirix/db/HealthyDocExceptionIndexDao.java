/*
 * Static save, query, update and delete helpers for HealthyDocExceptionIndex rows. Each creates a
 * new DbHelper for that class, so the table exists before the single call it forwards. Database
 * errors are printed in the helper and not thrown, so lookups return null on failure.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.HealthyDocExceptionIndex;

import java.util.List;

/**
 * 
 * 描　　述：健康管家异常指标处理数据库操作类
 *
 */
public class HealthyDocExceptionIndexDao {

	public static void saveHealthyDocIndexList(Context context,
			List<HealthyDocExceptionIndex> indexs) {
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(
				context, HealthyDocExceptionIndex.class);
		dbHelper.saveAll(indexs);
	}

	public static List<HealthyDocExceptionIndex> findHealthyDocIndexList(Context context,
			String where, String sql, boolean isPlus) {
		// where is a raw condition expression, sql the comma separated ORDER BY list and isPlus
		// the descending flag for all of those columns.
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(
				context, HealthyDocExceptionIndex.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static HealthyDocExceptionIndex findHealthyDocIndex(
			Context context, String where, String sql, boolean isPlus) {
		// Same argument meaning as the list lookup, but only the first ordered row is returned.
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(
				context, HealthyDocExceptionIndex.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	/**
	 * 
	 * 描 述：列表删除
	 *
	 */
	public static void deleteHealthyDocIndexList(Context context, List<HealthyDocExceptionIndex> indexList){
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(context, HealthyDocExceptionIndex.class);
		// Removes only the rows for the listed objects.
		dbHelper.deleteList(indexList);
	}
	
	/**
	 * 
	 * 描 述：删除
	 *
	 */
	public static void deleteHealthyDocIndex(Context context, HealthyDocExceptionIndex index){
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(context, HealthyDocExceptionIndex.class);
		dbHelper.delete(index);
	}
	
	public static void updateHealthyDocIndex(Context context, HealthyDocExceptionIndex oldBean, String... bean){
		// bean names the columns copied from oldBean into its row, not a replacement object.
		DbHelper<HealthyDocExceptionIndex> dbHelper = new DbHelper<HealthyDocExceptionIndex>(context, HealthyDocExceptionIndex.class);
		dbHelper.update(oldBean, bean);
	}
	
}
