/*
 * Static wrappers that list, find, save, update and delete MedicalCard rows, plus a query for one
 * subjection's cards. Each method makes a fresh DbHelper for MedicalCard.class and forwards to it,
 * so the class holds no state of its own. findBySubjection builds its own WHERE text, quoting
 * every value through sqlLiteral, and hands it to findList. It reads the user id from the
 * StatefulEntityDao row with state=0 and the hospital from HospitalHolder each time it is called,
 * so a change to either shows up in the next query.
 */
package com.jalvirix.db;

import android.content.Context;
import android.database.DatabaseUtils;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.MyApplication;

import java.util.List;

/**
 * @Description 就诊卡数据库操作
 */

public class MedicalCardDbHelper {

    public static void deleteList(Context context, List<MedicalCard> medicalCards) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.deleteList(medicalCards);
    }

    public static void deleteAll(Context context) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.deleteAll();
    }

    public static void saveList(Context context, List<MedicalCard> medicalCards) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.saveAll(medicalCards);
    }

    public static MedicalCard find(Context context, String where, String orderBy, boolean isDesc) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static List<MedicalCard> findList(Context context, String where, String orderBy, boolean isDesc) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    public static List<MedicalCard> findAll(Context context) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        return dbHelper.findAll();
    }

    public static void save(Context context, MedicalCard medicalCard) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.save(medicalCard);
    }

    public static void update(Context context, MedicalCard medicalCard) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.update(medicalCard);
    }

    public static void delete(Context context, MedicalCard medicalCard) {
        LogManager.logDebug("MedicalCardDbHelper", "deleteAll");
        DbHelper<MedicalCard> dbHelper = new DbHelper<>(context, MedicalCard.class);
        dbHelper.delete(medicalCard);
    }

    /**
     * 根据就诊人和卡类型查询就诊卡
     *
     * @param hasType     是否包含就诊卡类型为条件
     * @param subjection  就诊人
     * @param medicalType 就诊卡类型
     */
    public static List<MedicalCard> findBySubjection(Context context, boolean hasType, String subjection, String medicalType) {
        String where;
        // The user id comes from the StatefulEntityDao row matching state=0. If findOne returns
        // null, getUid throws NullPointerException, so such a row must exist before this query
        // runs.
        String userId = StatefulEntityDao.findOne(MyApplication.getAppContext(), "state=0", null, false).getUid();
        String cardType;

        // With no hospital in HospitalHolder the code stays empty, so the typed branch then
        // matches only cards stored with an empty hospitalCode.
        String hospitalCode = "";
        if (HospitalHolder.getInstance().hospital != null)
            hospitalCode = HospitalHolder.getInstance().hospital.code;

        // Without a type the query spans every card type and hospital for this user and
        // subjection; with one it also narrows to medicalType and the current hospital. Example:
        // userId u1 and subjection A give userID='u1' AND subjection='A'.
        if (!hasType) {
            where = "userID=" + sqlLiteral(userId) + " AND subjection=" + sqlLiteral(subjection);
            cardType = null;
        } else {
            where = "userID=" + sqlLiteral(userId) + " AND subjection=" + sqlLiteral(subjection) + " AND cardtype=" + sqlLiteral(medicalType) + " AND hospitalCode=" + sqlLiteral(hospitalCode);
            cardType = null;
        }

        // cardType is null on both branches, so findList always receives null as its order column.
        return MedicalCardDbHelper.findList(context, where, cardType, false);
    }

    /**
     * Turns a value into an SQL literal: null becomes the bare word NULL, and anything else is
     * single-quoted by sqlEscapeString with inner quotes doubled, so a'b becomes 'a''b'. Since
     * col=NULL is never true in SQL, a null argument makes the findBySubjection condition match no
     * rows.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }
}
