/*
 * Static helpers for HealthyDocExceptionReport rows: bulk save, conditional lookups, update, and
 * deletes by object, by list or by a raw WHERE condition. Every method builds a new DbHelper for
 * that class, which creates the table if absent, then forwards one call. Database errors are
 * printed inside DbHelper, so finders return null on failure and writes fail without notice.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.HealthyDocExceptionReport;

import java.util.List;

public class HealthyDocExceptionReportDao {

	public static void saveHealthyDocReportList(Context context,
			List<HealthyDocExceptionReport> reports) {
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		dbHelper.saveAll(reports);
	}

	public static List<HealthyDocExceptionReport> findHealthyDocReportList(
			Context context, String where, String sql, boolean isPlus) {
		// where is a raw condition, sql the ORDER BY column list and isPlus makes each of those
		// columns descending.
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	public static HealthyDocExceptionReport findHealthyDocReport(Context context,
			String where, String sql, boolean isPlus) {
		// Only the first row of the ordered result is returned, or null if the query throws.
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：列表删除
	 * 
	 */
	public static void deleteHealthyDocReportList(Context context,
			List<HealthyDocExceptionReport> reportList) {
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		dbHelper.deleteList(reportList);
	}

	/**
	 * 
	 * 描 述：删除
	 * 
	 */
	public static void deleteHealthyDocReport(Context context,
			HealthyDocExceptionReport report) {
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		dbHelper.delete(report);
	}

	public static void updateHealthyDocReport(Context context,
			HealthyDocExceptionReport oldBean, String... bean) {
		// bean holds the column names to write from oldBean. If none are passed, an empty array
		// reaches DbHelper.update.
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(
				context, HealthyDocExceptionReport.class);
		dbHelper.update(oldBean, bean);
	}
	
	public static void deleteHealthyDocReportWhere(Context context, String sql){
		// This helper is built for HealthyDocExceptionReport, so that table is created if missing.
		// The delete below names that table directly.
		DbHelper<HealthyDocExceptionReport> dbHelper = new DbHelper<HealthyDocExceptionReport>(context, HealthyDocExceptionReport.class);
		// sql is appended verbatim, so it must be a full condition. For example, "code='A1'" gives
		// DELETE FROM HealthyDocExceptionReport WHERE code='A1'.
		dbHelper.execNonQuery("DELETE FROM HealthyDocExceptionReport WHERE " + sql);
	}
}
