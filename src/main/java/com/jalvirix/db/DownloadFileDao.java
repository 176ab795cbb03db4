/*
 * Static helpers that read, save and update DownloadFile rows and run raw SQL. Each works through
 * a new DbHelper for DownloadFile that creates the table if missing.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.DownloadFile;

public class DownloadFileDao {
	
	public static DownloadFile findDownloadFile(Context context, String sql, String order, boolean isPlus){
		// Here sql is the where condition and order is the ORDER BY list. isPlus makes each order
		// column descending.
		DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
		return dbHelper.findFirst(sql, order, isPlus);
	}
	
	public static void updateDownloadFile(Context context, DownloadFile file, String... ads){
		DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
		dbHelper.update(file, ads);
	}

	public static void saveDownloadFile(Context context, DownloadFile file){
		DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
		dbHelper.save(file);
	}
	
	public static void execDownloadFileSql(Context context, String sql){
		// sql runs as given and returns no result.
		DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
		dbHelper.execNonQuery(sql);
	}
}
