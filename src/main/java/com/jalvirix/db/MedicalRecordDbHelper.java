/*
 * Static wrappers for saving, finding, updating and deleting MedicalLRecord rows. Each method
 * builds a new DbHelper for MedicalLRecord.class and forwards to it, keeping no state between
 * calls. deleteWhere is the one path that composes raw SQL and runs it through execNonQuery.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.MedicalLRecord;

import java.util.List;

public class MedicalRecordDbHelper {

    public static void save(Context context, MedicalLRecord medicalLRecord) {
        LogManager.logDebug("MedicalRecordDbHelper", "deleteAll");
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        dbHelper.save(medicalLRecord);
    }

    public static void saveList(Context context, List<MedicalLRecord> medicalLRecords) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        dbHelper.saveAll(medicalLRecords);
    }

    public static MedicalLRecord find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static List<MedicalLRecord> findList(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    public static List<MedicalLRecord> findAll(Context context) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        return dbHelper.findAll();
    }

    public static void deleteList(Context context, List<MedicalLRecord> medicalLRecords) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        dbHelper.deleteList(medicalLRecords);
    }

    public static void delete(Context context, MedicalLRecord medicalLRecord) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        dbHelper.delete(medicalLRecord);
    }

    /**
     * cols is passed through as given; with no column names it is an empty array, not null.
     */
    public static void update(Context context, MedicalLRecord medicalLRecord, String... cols) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        dbHelper.update(medicalLRecord, cols);
    }


    /**
     * Removes every row matching where, which is pasted verbatim after WHERE, so values inside it
     * must already be quoted by the caller. Example: id='3' gives DELETE FROM MedicalLRecord WHERE
     * id='3'. An empty where leaves a dangling WHERE and invalid SQL.
     */
    public static void deleteWhere(Context context, String where) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<>(context, MedicalLRecord.class);
        // The table name is fixed text and must match the table DbHelper maps MedicalLRecord to.
        String sqlTemplate = "DELETE FROM MedicalLRecord WHERE %s";
        String sql = String.format(sqlTemplate, where);
        dbHelper.execNonQuery(sql);
    }
}
