/*
 * Static helpers that find, save, update and delete MsgRemind rows. Each call builds its own
 * DbHelper for MsgRemind.class and delegates to it, so no state is held between calls.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MsgRemind;

/**
 * @Description 消息提醒数据库操作
 */

public class MsgRemindDbHelper {

    public static MsgRemind find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MsgRemind> dbHelper = new DbHelper<>(context, MsgRemind.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    /**
     * Takes no column list and calls the single-argument DbHelper.update.
     */
    public static void update(Context context, MsgRemind msgRemind) {
        DbHelper<MsgRemind> dbHelper = new DbHelper<>(context, MsgRemind.class);
        dbHelper.update(msgRemind);
    }

    public static void save(Context context, MsgRemind msgRemind) {
        DbHelper<MsgRemind> dbHelper = new DbHelper<>(context, MsgRemind.class);
        dbHelper.save(msgRemind);
    }

    public static void delete(Context context, MsgRemind msgRemind) {
        DbHelper<MsgRemind> dbHelper = new DbHelper<>(context, MsgRemind.class);
        dbHelper.delete(msgRemind);
    }
}
