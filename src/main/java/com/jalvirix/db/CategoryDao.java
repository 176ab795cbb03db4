/*
 * Static helpers that bulk save, list and delete Category rows. Each creates a DbHelper for
 * Category so the table exists before use, and errors are printed inside the helper.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.Category;

import java.util.List;

/**
 *
 * 描  述：科室种类数据库操作类 
 *
 */
public class CategoryDao {

	/**
	 * 
	 * 描 述：列表删除
	 * 
	 */
	public static void deleteCategoryList(Context context, List<Category> categoryList) {
		DbHelper<Category> dbHelper = new DbHelper<Category>(context,
				Category.class);
		dbHelper.deleteList(categoryList);
	}

	/**
	 * 
	 * 描 述：删除所有科室种类
	 * 
	 */
	public static void deleteAllCategories(Context context) {
		// Removes every Category row by class without loading the rows; deleteCategoryList removes
		// only the objects it is given.
		DbHelper<Category> dbHelper = new DbHelper<Category>(context,
				Category.class);
		dbHelper.deleteAll();
	}

	/**
	 * 
	 * 描 述：列表保存
	 * 
	 */
	public static void saveCategoryList(Context context,
			List<Category> categoryList) {
		DbHelper<Category> dbHelper = new DbHelper<Category>(context,
				Category.class);
		dbHelper.saveAll(categoryList);
	}

	/**
	 * 
	 * 描 述：查找所有科室种类
	 * 
	 */
	public static List<Category> findAllCategories(Context context) {
		// Returns all rows with no ordering applied, or null if the query fails.
		DbHelper<Category> dbHelper = new DbHelper<Category>(context,
				Category.class);
		return dbHelper.findAll();

	}
}
