package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MyAttentionEntity;

import java.util.List;

/**
 * Static access to MyAttentionEntity rows; each call builds a new DbHelper.
 */
public class MyAttentionDao {

	public static void insertAll(Context context, List<MyAttentionEntity> mas) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		db.saveAll(mas);
	}
	
	public static List<MyAttentionEntity> findAll(Context context) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		return db.findAll();
	}
	
	/**
	 * Goes through findList, so it returns every matching row as a list rather than a single
	 * entity.
	 */
	public static List<MyAttentionEntity> findOne(Context context, String where, String order, boolean desc) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		return db.findList(where, order, desc);
	}
	
	/**
	 * Deletes only the given entities.
	 */
	public static void deleteAll(Context context, List<MyAttentionEntity> mas) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		db.deleteList(mas);
	}
	
	public static void insert(Context context, MyAttentionEntity myattention) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		db.save(myattention);
	}
	
	public static void update(Context context, MyAttentionEntity myattention, String... cols) {
		DbHelper<MyAttentionEntity> db = new DbHelper<MyAttentionEntity>(context, MyAttentionEntity.class);
		db.update(myattention, cols);
	}
}
