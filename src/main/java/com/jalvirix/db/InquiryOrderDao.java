/*
 * Static helpers that list, save, find and clear InquiryOrder rows. Each creates its own DbHelper
 * for InquiryOrder, so the table exists before the call, and errors are printed inside the helper.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.InquiryOrder;

import java.util.List;

public class InquiryOrderDao {
	
	public static List<InquiryOrder> findAllInquiryOrders(Context context){
		DbHelper<InquiryOrder> dbHelper = new DbHelper<InquiryOrder>(context, InquiryOrder.class);
		return dbHelper.findAll();
	}
	
	public static List<InquiryOrder> findInquiryOrderList(Context context, String where, String sql, boolean isPlus){
		DbHelper<InquiryOrder> dbHelper = new DbHelper<InquiryOrder>(context, InquiryOrder.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static void saveInquiryOrderList(Context context, List<InquiryOrder> list){
		DbHelper<InquiryOrder> dbHelper = new DbHelper<InquiryOrder>(context, InquiryOrder.class);
		dbHelper.saveAll(list);
	}

	public static void deleteAllInquiryOrders(Context context){
		DbHelper<InquiryOrder> dbHelper = new DbHelper<InquiryOrder>(context, InquiryOrder.class);
		// Clears the whole InquiryOrder table.
		dbHelper.deleteAll();
	}
	
	public static InquiryOrder findInquiryOrder(Context context, String sql, String where, boolean isPlus){
		DbHelper<InquiryOrder> dbHelper = new DbHelper<InquiryOrder>(context, InquiryOrder.class);
		// Arguments go to findFirst in order, so sql is the where condition and where is the ORDER
		// BY column list. isPlus makes those columns descending.
		return dbHelper.findFirst(sql, where, isPlus);
	}
	
	
}
