package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.PdfModel;

/**
 * Static access to PdfModel rows.
 */
public class PdfDao {

	public static PdfModel findOne(Context cx, String where, String order, boolean desc) {
		DbHelper<PdfModel> db = new DbHelper<PdfModel>(cx, PdfModel.class);
		return db.findFirst(where, order, desc);
	}

	public static void update(Context context, PdfModel pdf, String... cols) {
		DbHelper<PdfModel> db = new DbHelper<PdfModel>(context, PdfModel.class);
		db.update(pdf, cols);
	}

	public static void insert(Context context, PdfModel pdf) {
		DbHelper<PdfModel> db = new DbHelper<PdfModel>(context, PdfModel.class);
		db.save(pdf);
	}

	/**
	 * The caller supplies the full SQL statement; it is neither built nor checked here.
	 */
	public static void execute(Context context, String sql){
		DbHelper<PdfModel> db = new DbHelper<PdfModel>(context,PdfModel.class);
		db.execNonQuery(sql);
	}

}
