/*
 * Generic wrapper over the xUtils DbUtils object, used by every DAO in this package for one entity
 * type. The package-private constructor opens the "medical" database at version 8, turns on
 * transactions and creates the entity's table if it is missing, so each DAO call pays that setup
 * before its one operation. Finders build a Selector from a raw where expression plus an optional
 * comma separated order list. Every method catches DbException, prints it and returns null or
 * nothing, so callers never receive database errors.
 */
package com.jalvirix.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.MyApplication;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 数据库服务类
 *
 * 所有数据库操作通过该类实现
 *
 */
public class DbHelper<T> implements DbUtils.DbUpgradeListener {

	private static final String TAG = "DbHelper";

	// 数据库名
	private static final String dbName = "medical";
	// 数据版本
	private static final int dbVersion = 8;
	/**
	 * Set only by the package-private constructor; the public constructor leaves it null. The
	 * finders, findById and deleteAll read it to choose the table.
	 */
	private Class<T> entityClass = null;
	private DbUtils dbUtils = null;

	/**
	 * A null context falls back to the application context. createTable runs on every
	 * construction, so the table for clazz exists before any other method here is used.
	 */
	DbHelper(Context context, Class<T> clazz) {
		LogManager.logDebug(TAG, " construct !");
		// The upgrade listener passed here is null, not this instance.
		dbUtils = DbUtils.create(context == null ? MyApplication.getAppContext() : context, dbName,
			dbVersion, null);
		dbUtils.configAllowTransaction(true);
		entityClass = clazz;
		createTable(entityClass);
	}

	/**
	 * Opens a database in dbDir with the caller's name, version and listener. It sets no
	 * entityClass and creates no table.
	 */
	public DbHelper(Context context, String dbDir, String dbName, int dbVersion, DbUtils.DbUpgradeListener upgradeListener) {
		dbUtils = DbUtils.create(context == null ? MyApplication.getAppContext() : context, dbDir,
			dbName, dbVersion, upgradeListener);
	}

	public void createTable(Class<T> clazz) {
        try {
            // A failure here is printed and ignored, so construction still completes.
            dbUtils.createTableIfNotExist(clazz);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 数据库保存或更新数据库操作
	 * 
	 * @param entity
	 *            实体类对象
	 */
	public void save(T entity) {
		try {
			dbUtils.save(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存实体对象的集合到数据表
	 * 
	 * @param entities
	 *            实体类对象
	 */
	public void saveAll(List<T> entities) {
		try {
			dbUtils.saveAll(entities);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存或更新某条数据，如果某个字段有唯一约束，
	 * 
	 * @param data
	 */
	public void replace(T data) {
		try {
			dbUtils.replace(data);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存或更新实体对象的集合到数据表
	 */
	public void replaceAll(List<T> dataList) {
		try {
			dbUtils.replaceAll(dataList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param where sql中Where之后的条件
	 * @param order sql的Order By 之后的排序,可以排序字段，比如abc,zyz
	 * @param desc 是否降序排序
	 * @param pageSize 每页条数
	 * @param page 跳过的记录数
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findPage(String where, String order, boolean desc,
			int pageSize, int page) {
		List<T> list = null;
		Selector selector;
		try {
			// With no order, the where clause alone is used, still limited by pageSize and page.
			if (TextUtils.isEmpty(order)) {
				selector = Selector.from(entityClass).where(
						WhereBuilder.b().expr(where));
				// page goes to offset, so it counts rows to skip, not pages. For example, pageSize
				// 10 and page 20 return rows 21 to 30 of the result.
				selector.limit(pageSize);
				selector.offset(page);
			} else {
				selector = Selector.from(entityClass).where(
						WhereBuilder.b().expr(where));
				// Each comma separated piece becomes an ORDER BY column with the same desc flag,
				// passed exactly as split. For example, "a,b" with desc true sorts by a
				// descending, then by b descending.
				String[] orderStr = order.split(",");
				for (int i = 0; i < orderStr.length; i++) {
					selector.orderBy(orderStr[i], desc);
				}
				selector.limit(pageSize);
				selector.offset(page);
			}
			list = dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Null when the query throws.
		return list;
	}
	
	/**
	 * 按条件取第一条记录
	 * 
	 * @param where 条件语句
	 */
	public <T> T findFirst(String where, String order, boolean desc) {
		// The method's own type parameter T hides the class's T, so the result is cast to whatever
		// the caller assigns it to, with no check here. where is inserted as a raw SQL expression,
		// and order and desc work as in findPage.
		T result = null;
		try {
			Selector selector;
			if (TextUtils.isEmpty(order)) {
				selector = Selector.from(entityClass).where(WhereBuilder.b().expr(where));
			} else {
                selector = Selector.from(entityClass).where(WhereBuilder.b().expr(where));
                String[] orderStr = order.split(",");
                for (int i = 0; i < orderStr.length; i++) {
                    selector.orderBy(orderStr[i], desc);
                }
            }
			// Null if the query throws.
			result = dbUtils.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 按id查找数据
	 * 
	 * @param id
	 *            主键值
	 * @return 实体类对象
	 */
	@SuppressWarnings("unchecked")
	public <T> T findById(Object id) {
		Object dbEntity = null;
		try {
			// id is matched against the primary key of entityClass. The cast to T below is
			// unchecked, and a failure leaves null.
			dbEntity = dbUtils.findById(entityClass, id);
		}
		catch (DbException e) {
			e.printStackTrace();
		}
		return (T) dbEntity;
	}

	/**
	 * 多条件查询对象
	 * 
	 * @param where SQL中where之后的查询条件语句
	 * @return 实体类集合
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> List<T> findList(String where, String order, boolean desc) {
		List<T> dbEntity = null;
		Selector selector;
		try {
			if (TextUtils.isEmpty(order)) {
				selector = Selector.from(entityClass).where(WhereBuilder.b().expr(where));
			} else {
                // Same selector as findFirst but with no limit, so every matching row is returned.
                // The result is null if the query throws.
                selector = Selector.from(entityClass).where(WhereBuilder.b().expr(where));
                String[] orderStr = order.split(",");
                for (int i = 0; i < orderStr.length; i++) {
                	selector.orderBy(orderStr[i], desc);
                }
            }
			dbEntity = dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return dbEntity;
	}

	/**
	 * 查询所有对象
	 * 
	 * @return 实体类集合
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> List<T> findAll() {
		List<T> dbEntity = null;
		Selector selector;
		try {
			// With no where clause, every row of entityClass is read.
			selector = Selector.from(entityClass);
			dbEntity = dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return dbEntity;
	}

	/**
	 * 删除单个对象数据
	 * 
	 * @param data
	 *            需要移除数据的对象实例
	 */
	public void delete(T data) {
		try {
			dbUtils.delete(data);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除所有对象数据
	 */
	public void deleteAll() {
		try {
			// Deletes by class, so every row of the table is removed, including rows that were
			// never loaded.
			dbUtils.deleteAll(entityClass);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除集合对象数据
	 * 
	 * @param dataList
	 *            需要删除数据的对象集合
	 */
	public void deleteList(List<T> dataList) {
		try {
			// This overload of deleteAll takes a list and removes only the rows for those objects.
			dbUtils.deleteAll(dataList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新单个对象到数据库中
	 * 
	 * @param data
	 *            需要更新的对象实例
	 * @param strings
	 *            需要更新的实例的字段名
	 */
	public void update(T data, String... strings) {
		try {
			// strings names the columns to write. DAO methods that pass no names send an empty
			// array.
			dbUtils.update(data, strings);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新集合对象数据到数据库中
	 * 
	 * @param dataList
	 *            需要更新的对象实例集合
	 * @param strings
	 *            需要更新的实例的字段名
	 */
	public void updateAll(List<T> dataList, String... strings) {
		try {
			dbUtils.updateAll(dataList, strings);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/*
	 * SQL语句执行,没有返回结果
	 */
	public void execNonQuery(String sql) {
		try {
			// sql runs verbatim. DAOs build their DELETE statements by appending caller text and
			// pass them here.
			dbUtils.execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The Cursor is returned open, or null if the query throws, and the caller must close it.
	 */
	public Cursor execQuery(String sql){
		Cursor cursor=null;
		try {
			cursor=dbUtils.execQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
		// Only logs the old and new versions; no table change is made here.
		LogManager.logDebug(TAG, "onUpgrade olde ："+oldVersion+" new : "+newVersion);
	}

}
