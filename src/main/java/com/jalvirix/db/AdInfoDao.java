/*
 * Static data access for ADInfo2 records. Each method creates its own DbHelper for ADInfo2, so the
 * table exists before the single save, update, find or delete it forwards. Failures inside the
 * helper are printed, not thrown, so finders return null and writers return silently.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.ADInfo2;

import java.util.List;

/**
 * 
 * 描 述：广告信息数据库操作类
 *
 */
public class AdInfoDao {

	/**
	 * 保存广告信息
	 * 
	 * @param context
	 * @param info
	 */
	public static void saveAdInfo(Context context, ADInfo2 info) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.save(info);
	}

	/**
	 * 保存广告信息
	 */
	public static void saveAdInfoList(Context context, List<ADInfo2> adInfoList) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.saveAll(adInfoList);
	}
	
	/**
	 *更新广告信息
	 */
	public static void updateAdInfo(Context context, ADInfo2 info, String... ads) {
		// ads names the columns to write from info. With no names, an empty array is passed on.
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.update(info, ads);
	}

	/**
	 * 更新广告信息
	 * 
	 */
	public static void updateAdInfoList(Context context, List<ADInfo2> adInfo, String... ads) {
		// Every element of adInfo is written using the same column list ads.
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.updateAll(adInfo, ads);
	}
	
	/**
	 * 获取广告信息
	 */
	public static ADInfo2 findAdInfo(Context context, String where,
			String sql, boolean isPlus) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	/**
	 * 获取所有广告信息
	 */
	public static List<ADInfo2> findAllAdInfos(Context context) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		return dbHelper.findAll();
	}
	
	/**
	 * 按条件查询广告信息
	 */
	public static List<ADInfo2> findAdInfoList(Context context, String where,
			String sql, boolean isPlus) {
		// where is inserted as a raw SQL expression, so quoting values inside it is up to the
		// caller.
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	/**
	 * 根据where语句查询广告
	 *
	 * @param context
	 * @param sql
	 * @return
	 */
	public static List<ADInfo2> queryAdInfoList(Context context, String where,
			String sql, boolean isPlus) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	/**
	 * 按对象删除广告信息
	 * 
	 * @param context
	 * @param adInfo
	 */
	public static void deleteAdInfo(Context context, ADInfo2 adInfo) {
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.delete(adInfo);
	}
	
	/**
	 * 按对象删除广告信息
	 * 
	 * @param adInfo
	 */
	public static void deleteAdInfoList(Context context,
			List<ADInfo2> adInfo) {
		// Deletes only the rows for the given objects; the rest of the table is kept.
		DbHelper<ADInfo2> dbHelper = new DbHelper<ADInfo2>(context, ADInfo2.class);
		dbHelper.deleteList(adInfo);
	}
}
