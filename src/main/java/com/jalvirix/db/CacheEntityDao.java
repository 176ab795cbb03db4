/*
 * Static access to FamilyMember rows kept as a local cache, plus one raw query that returns a
 * Cursor. Each method makes a new DbHelper typed to FamilyMember, so the table is created if
 * absent on every call, and hands the entity, list or SQL straight to it. Errors are printed
 * inside DbHelper, not thrown, so finders return null on failure.
 */
package com.jalvirix.db;

import android.content.Context;
import android.database.Cursor;

import com.jalvirix.entities.FamilyMember;

import java.util.List;

public class CacheEntityDao {

	/**
	 * 
	 * 描 述：保存本地缓存的实体
	 * 
	 */
	public static void saveCacheEntity(Context context, FamilyMember entity) {
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context,
				FamilyMember.class);
		dbHelper.save(entity);
	}

	/**
	 * 保存家庭成员
	 */
	public static void saveCacheEntityList(Context context, List<FamilyMember> familyMembers) {
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context, FamilyMember.class);
		dbHelper.saveAll(familyMembers);
	}
	/**
	 * 
	 * 描 述：按条件查找本地缓存的第一条记录
	 * 
	 */
	public static FamilyMember findCacheEntity(Context context, String where, String sql, boolean isPlus) {
		// where is a raw condition expression. sql is only the comma separated ORDER BY list, and
		// isPlus is its descending flag. The first row after ordering is returned.
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context, FamilyMember.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：按条件查找本地缓存的记录
	 * 
	 */
	public static List<FamilyMember> findCacheEntityList(Context context, String where, String sql, boolean isPlus) {
		// Same argument meaning as findCacheEntity, but every matching row is returned, or null if
		// the query fails.
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context, FamilyMember.class);
		return dbHelper.findList(where, sql, isPlus);
	}

	/**
	 * 
	 * 描 述：查找本地缓存的所有记录
	 * 
	 */
	public static List<FamilyMember> findAllCacheEntities(Context context) {
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context, FamilyMember.class);
		return dbHelper.findAll();
	}

	/**
	 * 
	 * 描 述：删除本地缓存的记录列表
	 * 
	 */
	public static void deleteCacheEntityList(Context context, List<FamilyMember> entityList) {
		DbHelper<FamilyMember> db = new DbHelper<FamilyMember>(context, FamilyMember.class);
		db.deleteList(entityList);
	}
	
	/**
	 * 
	 * 描 述：删除本地缓存的记录
	 * 
	 */
	public static void deleteCacheEntity(Context context, FamilyMember entity) {
		DbHelper<FamilyMember> db = new DbHelper<FamilyMember>(context, FamilyMember.class);
		db.delete(entity);
	}
	
	/**
	 * 
	 * 描 述：更新本地缓存的记录
	 * 
	 */
	public static void updateCacheEntity(Context context, FamilyMember entity, String... sql) {
		// Here sql lists the columns to update, not a statement. With none given, an empty array
		// is passed to DbHelper.update.
		DbHelper<FamilyMember> db = new DbHelper<FamilyMember>(context, FamilyMember.class);
		db.update(entity, sql);
	}

	/**
	 * 执行查询语句
	 * @param context
	 * @param sql
     * @return 成功查询到，返回值为为Cursor对象，否则为null
     */
	public static Cursor queryCacheEntityCursor(Context context, String sql) {
		// sql runs as given against the shared database; the FamilyMember helper only makes sure
		// that table exists first. The Cursor comes back open, so the caller must close it. It is
		// null if the query throws.
		DbHelper<FamilyMember> dbHelper = new DbHelper<FamilyMember>(context, FamilyMember.class);
		return dbHelper.execQuery(sql);
	}
}
