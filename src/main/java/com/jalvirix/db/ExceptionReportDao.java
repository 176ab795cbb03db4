/*
 * Static save, query, update and delete helpers for ExceptionReport rows. Each method constructs a
 * DbHelper for ExceptionReport, which creates the table if it is missing, then makes one call.
 * Errors are printed inside the helper, so finders return null on failure and writes fail
 * silently.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ExceptionReport;

import java.util.List;

public class ExceptionReportDao {

	public static void saveExceptionReportList(Context context,
			List<ExceptionReport> reports) {
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		dbHelper.saveAll(reports);
	}

	public static List<ExceptionReport> findExceptionReportList(Context context,
			String where, String sql, boolean isPlus) {
		// where is a raw condition, sql the ORDER BY column list and isPlus the descending flag.
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	public static ExceptionReport findExceptionReport(Context context,
			String where, String sql, boolean isPlus) {
		// Returns only the first row after ordering by sql, descending when isPlus is true, or
		// null if the query fails.
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：列表删除
	 * 
	 */
	public static void deleteExceptionReportList(Context context,
			List<ExceptionReport> reportList) {
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		dbHelper.deleteList(reportList);
	}

	/**
	 * 
	 * 描 述：删除
	 * 
	 */
	public static void deleteExceptionReport(Context context,
			ExceptionReport report) {
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		dbHelper.delete(report);
	}

	public static void updateExceptionReport(Context context,
			ExceptionReport oldBean, String... bean) {
		// bean holds the column names to update from oldBean; with none, an empty array is passed.
		DbHelper<ExceptionReport> dbHelper = new DbHelper<ExceptionReport>(
				context, ExceptionReport.class);
		dbHelper.update(oldBean, bean);
	}
}
