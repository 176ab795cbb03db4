/*
 * Static helpers that find, save and delete LastHospital rows. Each call builds its own DbHelper
 * bound to LastHospital.class and forwards to it, so nothing is kept between calls and the methods
 * can be called in any order.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.LastHospital;

/**
 * @Description 就诊医院数据库操作
 */

public class LastHospitalDbHelper {

    public static LastHospital find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<LastHospital> dbHelper = new DbHelper<>(context, LastHospital.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static void save(Context context, LastHospital lastHospital) {
        DbHelper<LastHospital> dbHelper = new DbHelper<>(context, LastHospital.class);
        dbHelper.save(lastHospital);
    }

    public static void delete(Context context, LastHospital lastHospital) {
        DbHelper<LastHospital> dbHelper = new DbHelper<>(context, LastHospital.class);
        dbHelper.delete(lastHospital);
    }
}
