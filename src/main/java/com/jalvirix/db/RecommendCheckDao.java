package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.RecommendCheck;

import java.util.List;

/**
 * Static access to RecommendCheck rows. Several methods make exactly the same DbHelper call under
 * a second name, as marked below, so either name of a pair behaves the same.
 */
public class RecommendCheckDao {
	public static RecommendCheck findOne(Context cx, String where, String orderBy, boolean orderType) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(cx, RecommendCheck.class);
		return db.findFirst(where, orderBy, orderType);
	}

	public static List<RecommendCheck> findAll(Context context) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		return db.findAll();
	}
	
	public static List<RecommendCheck> findList(Context context, String where, String order, boolean desc) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		return db.findList(where, order, desc);
	}
	
	public static void insert(Context context, RecommendCheck entity) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.save(entity);
	}

	public static void update(Context context, RecommendCheck entity, String... cols) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.update(entity, cols);
	}

	public static void insertAll(Context context, List<RecommendCheck> entitys) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.saveAll(entitys);
	}

	public static void delete(Context context, RecommendCheck entity) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.delete(entity);
	}
	
	/**
	 * Same DbHelper.findFirst call as findOne.
	 */
	public static RecommendCheck findFirst(Context context, String where, String order, boolean desc) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		return db.findFirst(where, order, desc);
	}

	/**
	 * Same save call as insert.
	 */
	public static void insertOne(Context context, RecommendCheck entity) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.save(entity);
	}

	/**
	 * Same findAll call as findAll.
	 */
	public static List<RecommendCheck> listAll(Context context) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		return db.findAll();
	}
	
	/**
	 * Deletes only the listed entities.
	 */
	public static void deleteAll(Context context, List<RecommendCheck> entitys) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.deleteList(entitys);
	}
	
	/**
	 * Same update call as update.
	 */
	public static void updateFields(Context context, RecommendCheck entity, String... cols) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.update(entity, cols);
	}
	
	/**
	 * Same findList call as findList.
	 */
	public static List<RecommendCheck> listMatching(Context context, String where, String order, boolean desc) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		return db.findList(where, order, desc);
	}

	/**
	 * Same delete call as delete.
	 */
	public static void deleteEntry(Context context, RecommendCheck entity) {
		DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
		db.delete(entity);
	}
}
