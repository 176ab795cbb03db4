package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.QuickToRegisterEntity;

import java.util.List;

/**
 * Static access to QuickToRegisterEntity rows; each method makes its own DbHelper.
 */
public class QuickToRegisterDao {
	public static void insertAll(Context context, List<QuickToRegisterEntity> qrs) {
		DbHelper<QuickToRegisterEntity> db = new DbHelper<QuickToRegisterEntity>(context, QuickToRegisterEntity.class);
		db.saveAll(qrs);
	}

	public static List<QuickToRegisterEntity> findAll(Context context) {
		DbHelper<QuickToRegisterEntity> db = new DbHelper<QuickToRegisterEntity>(context, QuickToRegisterEntity.class);
		return db.findAll();
	}

	/**
	 * Removes only the given entities.
	 */
	public static void deleteAll(Context context, List<QuickToRegisterEntity> qrs) {
		DbHelper<QuickToRegisterEntity> db = new DbHelper<QuickToRegisterEntity>(context, QuickToRegisterEntity.class);
		db.deleteList(qrs);
	}

	public static void update(Context context, QuickToRegisterEntity rs, String... cols) {
		DbHelper<QuickToRegisterEntity> db = new DbHelper<QuickToRegisterEntity>(context, QuickToRegisterEntity.class);
		db.update(rs, cols);
	}

	/**
	 * where, order and desc are handed to DbHelper.findFirst unchanged.
	 */
	public static QuickToRegisterEntity findOne(Context context, String where, String order,boolean desc){
		DbHelper<QuickToRegisterEntity> db = new DbHelper<QuickToRegisterEntity>(context, QuickToRegisterEntity.class);
		return db.findFirst(where, order,desc);
	}
}
