package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ADInfo;

import java.util.List;

/**
 * Static access to ADInfo rows. Every method builds a new DbHelper from the given Context, so
 * calls share no helper instance.
 */
public class ADInfoDao {
	public static void insert(Context context, ADInfo ad) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.save(ad);
	}
	
	public static void insertAll(Context context, List<ADInfo> ads) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.saveAll(ads);
	}
	
	/**
	 * cols is passed to DbHelper.update exactly as given.
	 */
	public static void update(Context context, ADInfo ad, String... cols) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.update(ad, cols);
	}
	
	public static void updateAll(Context context, List<ADInfo> ads, String... cols) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.updateAll(ads, cols);
	}
	
	public static ADInfo findOne(Context context, String where, String order, boolean desc) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		return db.findFirst(where, order, desc);
	}
	
	public static List<ADInfo> findAll(Context context) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		return db.findAll();
	}
	
	public static void delete(Context context, ADInfo ad) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.delete(ad);
	}
	
	/**
	 * Deletes just the listed entities, not the whole table.
	 */
	public static void deleteAll(Context context, List<ADInfo> ads) {
		DbHelper<ADInfo> db = new DbHelper<ADInfo>(context, ADInfo.class);
		db.deleteList(ads);
	}
	
}
