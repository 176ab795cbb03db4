/*
 * Static wrappers for storing, querying and deleting MedicalRecordAttach rows. Each method creates
 * a new DbHelper for MedicalRecordAttach.class and forwards its arguments, so no state is shared
 * across calls. Only deleteWhere builds raw SQL, running it through execNonQuery instead of an
 * entity-based DbHelper method.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MedicalRecordAttach;

import java.util.List;

public class MedicalRecordAttachDbHelper {

    public static void save(Context context, MedicalRecordAttach medicalRecordAttach) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        dbHelper.save(medicalRecordAttach);
    }

    public static void saveList(Context context, List<MedicalRecordAttach> medicalRecordAttachs) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        dbHelper.saveAll(medicalRecordAttachs);
    }

    public static MedicalRecordAttach find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static List<MedicalRecordAttach> findList(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    public static List<MedicalRecordAttach> findAll(Context context) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        return dbHelper.findAll();
    }

    public static void deleteList(Context context, List<MedicalRecordAttach> medicalRecordAttachs) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        dbHelper.deleteList(medicalRecordAttachs);
    }

    public static void delete(Context context, MedicalRecordAttach medicalRecordAttach) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        dbHelper.delete(medicalRecordAttach);
    }

    /**
     * cols is forwarded unchanged; calling with no column names passes an empty array, not null.
     */
    public static void update(Context context, MedicalRecordAttach medicalRecordAttach, String... cols) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        dbHelper.update(medicalRecordAttach, cols);
    }

    /**
     * Deletes every row matching where, which is inserted verbatim after WHERE, so the caller must
     * quote any values itself, e.g. with DatabaseUtils.sqlEscapeString. Example: recordId='7'
     * gives DELETE FROM MedicalRecordAttach WHERE recordId='7'. An empty where leaves nothing
     * after WHERE, which is not valid SQL.
     */
    public static void deleteWhere(Context context, String where) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<>(context, MedicalRecordAttach.class);
        // The table name is written out here rather than taken from the class, so it has to match
        // the table DbHelper uses for MedicalRecordAttach.
        String sqlTemplate = "DELETE FROM MedicalRecordAttach WHERE %s";
        String sql = String.format(sqlTemplate, where);
        dbHelper.execNonQuery(sql);
    }
}
