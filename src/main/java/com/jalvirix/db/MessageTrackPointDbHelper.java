/*
 * Static wrappers that save, query, update and delete MessageTrackPoint rows. Each method builds a
 * fresh DbHelper for MessageTrackPoint.class and forwards its arguments, so no state is shared
 * between calls. The three delete forms take one entity, a list, or no argument for the whole
 * table.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MessageTrackPoint;

import java.util.List;

public class MessageTrackPointDbHelper {

    public static void deleteList(Context context, List<MessageTrackPoint> messageTrackPoints) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.deleteList(messageTrackPoints);
    }

    public static void delete(Context context, MessageTrackPoint messageTrackPoint) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.delete(messageTrackPoint);
    }

    /**
     * Takes no filter, so every MessageTrackPoint row goes; use deleteList or delete to remove
     * only chosen rows.
     */
    public static void deleteAll(Context context) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.deleteAll();
    }

    public static void saveList(Context context, List<MessageTrackPoint> messageTrackPoints) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.saveAll(messageTrackPoints);
    }

    public static MessageTrackPoint find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static List<MessageTrackPoint> findList(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    /**
     * Runs exactly the same DbHelper.findList call as findList, so the two return the same rows
     * for the same arguments.
     */
    public static List<MessageTrackPoint> findTrack(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    /**
     * cols is passed through unchanged; calling with no column names yields an empty array.
     */
    public static void update(Context context, MessageTrackPoint messageTrackPoint, String... cols) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.update(messageTrackPoint, cols);
    }

    public static void save(Context context, MessageTrackPoint messageTrackPoint) {
        DbHelper<MessageTrackPoint> dbHelper = new DbHelper<>(context, MessageTrackPoint.class);
        dbHelper.save(messageTrackPoint);
    }
}
