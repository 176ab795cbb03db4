package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.Area;

import java.util.List;

/**
 * Static access to Area rows; a fresh DbHelper is built on each call from the caller's Context.
 */
public class AreaDao {

	/**
	 * where, order and desc go to DbHelper.findFirst unchanged.
	 */
	public static Area findOne(Context context, String where, String order, boolean desc) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		return db.findFirst(where, order, desc);
	}

	public static List<Area> findAll(Context context) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		return db.findAll();
	}

	public static List<Area> findList(Context context, String where, String order, boolean desc) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		return db.findList(where, order, desc);
	}

	public static void insert(Context context, Area entity) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		db.save(entity);
	}

	public static void update(Context context, Area entity, String... cols) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		db.update(entity, cols);
	}

	/**
	 * Removes only the entities in the list.
	 */
	public static void deleteAll(Context context, List<Area> entitys) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		db.deleteList(entitys);
	}

	public static void delete(Context context, Area entity) {
		DbHelper<Area> db = new DbHelper<Area>(context, Area.class);
		db.delete(entity);
	}
	
}
