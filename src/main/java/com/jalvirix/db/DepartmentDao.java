/*
 * Static helpers for Department rows: bulk save, conditional and full lookups, and deletes by
 * list, by class or by a raw condition. Each call makes a new DbHelper for Department, which
 * creates the table if missing. Errors are printed inside the helper rather than thrown.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.Department;

import java.util.List;

/**
 *
 * 描　　述：科室信息数据库操作类
 *
 */
public class DepartmentDao {

	/**
	 * 
	 * 描 述：列表删除
	 * 
	 */
	public static void deleteDepartmentList(Context context, List<Department> departments) {
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		dbHelper.deleteList(departments);
	}

	/**
	 * 
	 * 描 述：删除所有科室
	 * 
	 */
	public static void deleteAllDepartments(Context context) {
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		dbHelper.deleteAll();
	}

	/**
	 * 
	 * 描 述：列表保存
	 * 
	 */
	public static void saveDepartmentList(Context context,
			List<Department> departments) {
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		dbHelper.saveAll(departments);
	}

	/**
	 * 
	 * 描 述：条件查找
	 * 
	 */
	public static List<Department> findDepartmentList(Context context,
			String where, String sql, boolean isPlus) {
		// where is a raw condition, sql is the ORDER BY column list and isPlus is the descending
		// flag.
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：查找所有科室
	 * 
	 */
	public static List<Department> findAllDepartments(Context context) {
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		return dbHelper.findAll();

	}
	
	/**
	 * 查找一个科室
	 * @param context
	 * @param where
	 * @param sql
	 * @param isPlus
	 * @return
	 */
	public static Department findDepartment(Context context, String where, String sql, boolean isPlus){
		DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	
	public static void deleteDepartmentWhere(Context context, String sql){
		// sql is appended after WHERE exactly as written, so it must be a complete condition. For
		// example, "code='A1'" runs DELETE FROM Department WHERE code='A1'. The helper built here
		// only makes sure the Department table exists.
		DbHelper<Department> dbHelper = new DbHelper<Department>(context,
				Department.class);
		dbHelper.execNonQuery("DELETE FROM Department WHERE " + sql);
	}
}
