/*
 * Static helpers for Hospital rows: saving one or many, finding by condition or all, and deleting
 * by object, list, class or an isorder filter. Each method builds a new DbHelper for Hospital,
 * which creates the table if missing, and forwards one call. Errors are printed inside the helper,
 * so finders return null on failure.
 */
package com.jalvirix.db;

import android.content.Context;
import android.text.TextUtils;

import com.jalvirix.entities.Hospital;

import java.util.List;

/**
 *
 * 描	述：医院数据库操作
 *
 */
public class HospitalDao {

	/**
	 * 
	 * 描 述：列表删除
	 * 
	 */
	public static void deleteHospitalList(Context context, List<Hospital> hospitalList) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		dbHelper.deleteList(hospitalList);
	}

	/**
	 * 
	 * 描 述：删除所有医院
	 * 
	 */
	public static void deleteAllHospitals(Context context) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		// Clears the whole Hospital table by class, whatever the isorder value.
		dbHelper.deleteAll();
	}

	/**
	 * 
	 * 描 述：删除医院
	 * 
	 */
	public static void deleteHospital(Context context, Hospital hospital) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		dbHelper.delete(hospital);
	}

	/**
	 * 
	 * 描 述：保存医院列表
	 * 
	 */
	public static void saveHospitalList(Context context,
			List<Hospital> hospitalList) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		dbHelper.saveAll(hospitalList);
	}
	
	/**
	 * 
	 * 描 述：保存一个医院
	 * 
	 */
	public static void saveHospital(Context context,
			Hospital hospital) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		dbHelper.save(hospital);
	}

	/**
	 * 
	 * 描 述：查找所有医院
	 * 
	 */
	public static List<Hospital> findAllHospitals(Context context) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		return dbHelper.findAll();
	}

	/**
	 * 
	 * 描 述：查找指定条件的医院
	 * 
	 */
	public static List<Hospital> findHospitalList(Context context, String where,
			String sql, boolean isPlus) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：查找指定条件的医院
	 * 
	 */
	public static Hospital findHospital(Context context, String where,
			String sql, boolean isPlus) {
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context,
				Hospital.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	
	/**
	 * 
	 *描 述：通过检索条件删除医院
	 *
	 */
	public static void deleteHospitalWhereOrder(Context context, int isOrder, String sql){
		// Constructed first so the Hospital table exists before the raw DELETE runs.
		DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
		// isOrder is always compared as a quoted string on the isorder column. With isOrder 1 and
		// sql "name='x'", the statement is DELETE FROM Hospital WHERE isorder='1' AND name='x'.
		// With a null or empty sql, only the isorder condition is applied.
		if(!TextUtils.isEmpty(sql))
			dbHelper.execNonQuery("DELETE FROM Hospital WHERE isorder='" + isOrder + "' AND " + sql);
		else
			dbHelper.execNonQuery("DELETE FROM Hospital WHERE isorder='" + isOrder + "'");
	}
	
}
