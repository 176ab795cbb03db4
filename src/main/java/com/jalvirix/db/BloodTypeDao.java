/*
 * Static helpers that save, look up and remove BloodType rows in the local database. Every call
 * constructs a new DbHelper for BloodType, which creates the table if missing before running its
 * one operation. Exceptions from the database are caught in the helper, so lookups return null on
 * failure.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.BloodType;

import java.util.List;

public class BloodTypeDao {

    /**
     * 血型列表删除
     *
     * @param context
     * @param exceptionIndexs
     */
    public static void deleteBloodTypeList(Context context,
                                               List<BloodType> exceptionIndexs) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(
                context, BloodType.class);
        dbHelper.deleteList(exceptionIndexs);
    }

    /**
     * Clears every BloodType row by class without loading the rows, unlike deleteBloodTypeList,
     * which deletes only the given objects.
     */
    public static void deleteAllBloodTypes(Context context) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(context,
                BloodType.class);
        dbHelper.deleteAll();
    }


    /**
     * 血型列表保存
     */
    public static void saveBloodTypeList(Context context,
                                             List<BloodType> exceptionIndexs) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(
                context, BloodType.class);
        dbHelper.saveAll(exceptionIndexs);
    }

    /**
     * 查找单条记录
     */
    public static BloodType findBloodType(Context context,
                                                   String where, String sql, boolean isPlus) {
        // sql is the ORDER BY column list, split on commas in DbHelper, and isPlus makes every
        // column descending. For example, sql "a,b" with isPlus true orders by a and then b, both
        // descending.
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(
                context, BloodType.class);
        return dbHelper.findFirst(where, sql, isPlus);
    }

    /**
     * 血型列表查找
     */
    public static List<BloodType> findBloodTypeList(Context context,
                                                                    String where, String sql, boolean isPlus) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(
                context, BloodType.class);
        return dbHelper.findList(where, sql, isPlus);
    }

    public static List<BloodType> findAllBloodTypes(Context context) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(context,
                BloodType.class);
        return dbHelper.findAll();

    }
}
