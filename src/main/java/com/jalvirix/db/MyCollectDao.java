package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MyCollectEntity;

import java.util.List;

/**
 * Static access to MyCollectEntity rows; each method creates its own DbHelper from the Context.
 */
public class MyCollectDao {

	public static void insertAll(Context context, List<MyCollectEntity> mcs) {
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		db.saveAll(mcs);
	}
	
	public static List<MyCollectEntity> findAll(Context context) {
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		return db.findAll();
	}
	
	public static void deleteAll(Context context, List<MyCollectEntity> mcs) {
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		db.deleteList(mcs);
	}
	
	/**
	 * where, order and desc are handed to DbHelper.findFirst unchanged.
	 */
	public static MyCollectEntity findOne(Context context, String where, String order,boolean desc){
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		return db.findFirst(where, order,desc);
	}
	
	public static void update(Context context, MyCollectEntity mc, String... cols) {
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		db.update(mc, cols);
	}
	
	/**
	 * Takes the same arguments as findOne but returns every matching row.
	 */
	public static List<MyCollectEntity> findList(Context context, String where, String order, boolean desc){
		DbHelper<MyCollectEntity> db = new DbHelper<MyCollectEntity>(context, MyCollectEntity.class);
		return db.findList(where, order, desc);
	}
	
}
