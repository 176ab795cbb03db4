/*
 * Static save, query, update and delete calls for ExceptionIndex rows. Each method creates its own
 * DbHelper for ExceptionIndex, so the table is created if absent, and forwards one call. Database
 * errors are printed inside the helper, so finders return null on failure.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ExceptionIndex;

import java.util.List;

public class ExceptionIndexDao {
	public static void saveExceptionIndexList(Context context,List<ExceptionIndex> indexs){
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		dbHelper.saveAll(indexs);
	}
	
	public static List<ExceptionIndex> findExceptionIndexList(Context context, String where, String sql, boolean isPlus){
		// sql and isPlus are the ORDER BY column list and the descending flag applied to every
		// listed column.
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static ExceptionIndex findExceptionIndex(Context context, String where, String sql, boolean isPlus){
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		// Same arguments as findExceptionIndexList, but only the first row of the ordered result
		// is returned.
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	/**
	 * 
	 * 描 述：列表删除
	 *
	 */
	public static void deleteExceptionIndexList(Context context, List<ExceptionIndex> indexList){
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		dbHelper.deleteList(indexList);
	}
	
	/**
	 * 
	 * 描 述：删除
	 *
	 */
	public static void deleteExceptionIndex(Context context, ExceptionIndex index){
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		dbHelper.delete(index);
	}
	
	public static void updateExceptionIndex(Context context, ExceptionIndex oldBean, String... bean){
		// bean is the list of column names written from oldBean, not a second entity.
		DbHelper<ExceptionIndex> dbHelper = new DbHelper<ExceptionIndex>(context, ExceptionIndex.class);
		dbHelper.update(oldBean, bean);
	}
}
