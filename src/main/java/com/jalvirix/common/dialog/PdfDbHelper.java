/*
 * Stores and looks up PdfModel rows, keyed by file name and user flag and holding a jiaMi value,
 * through PdfDao with the application context. Filter values go through
 * DatabaseUtils.sqlEscapeString, which quotes them as SQL string literals, before being joined
 * into the WHERE text.
 */
package com.jalvirix.common.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.jalvirix.db.PdfDao;
import com.jalvirix.entities.PdfModel;
import com.jalvirix.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class PdfDbHelper {
	
	public static void savePdf(PdfModel pdfModel) {
		
		Context context = MyApplication.getAppContext();
		PdfDao.insert(context, pdfModel);
	}
	public static void deletePdf(String fileName, String userFlag) {
		Context context = MyApplication.getAppContext();
		PdfDao.execute(context, "delete from PdfModel WHERE userFlag="+DatabaseUtils.sqlEscapeString(userFlag)+" and fileName="+DatabaseUtils.sqlEscapeString(fileName));
	}
	public static void savePdfModel(String fileName, String jiaMi) {
		PdfModel pdfModel = new PdfModel(fileName, "1", jiaMi);
		Context context = MyApplication.getAppContext();
		// The row is found by file name alone and its id is read directly, so a row for that file
		// must already exist; only the jiaMi column is then updated.
		PdfModel pdfModelId = PdfDao.findOne(context, "filename="+DatabaseUtils.sqlEscapeString(fileName), null, false);
		pdfModel.id = pdfModelId.id;
		PdfDao.update(context, pdfModel, "jiaMi");
	}

	/**
	 * Returns an empty string when no row matches both userFlag and fileName.
	 */
	public static String findJiaMi(String fileName, String userFlag) {
		String jiaMi = "";
		Context context = MyApplication.getAppContext();
		PdfModel pdfModel = PdfDao.findOne(context, "userFlag="+DatabaseUtils.sqlEscapeString(userFlag)+" and fileName="+DatabaseUtils.sqlEscapeString(fileName), null, false);
		if(pdfModel != null){
			jiaMi = pdfModel.getJiaMi();
		}
		return jiaMi;
	}

	/**
	 * Reads columns 1 and 2 as file name and jiaMi, so the cursor's column order must match.
	 */
	protected static PdfModel readPdfModel(Cursor cursor) {
		PdfModel pdfModel = new PdfModel();
		pdfModel.setFileName(cursor.getString(1));
		pdfModel.setJiaMi(cursor.getString(2));
		return pdfModel;
	}



	protected static void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Walks from the first row until past the last, adding one model per row; a null cursor gives
	 * an empty list.
	 */
	protected static List<PdfModel> readAllPdfModels(Cursor cursor) {
		List<PdfModel> records = new ArrayList<PdfModel>();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PdfModel record = readPdfModel(cursor);
				records.add(record);
				cursor.moveToNext();
			}
		}
		return records;
	}
	
}
