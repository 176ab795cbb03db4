package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.RankInfo;
import com.jalvirix.entities.RecMonthInfo;
import com.jalvirix.entities.RecommendCheck;

import java.util.List;

/**
 * Groups access to three entity types: RecMonthInfo, RankInfo and RecommendCheck. Each method
 * builds a DbHelper for its own entity class, so the sections share nothing but this class.
 */
public class RecMonthRankDao {
//
//    Recommend
//
    public static RecMonthInfo findRecMonth(Context cx, String where, String orderBy, boolean orderType) {
        // where, orderBy and orderType go to findFirst unchanged.
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(cx, RecMonthInfo.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<RecMonthInfo> findAllRecMonth(Context context) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        return db.findAll();
    }

    public static List<RecMonthInfo> findListRecMonth(Context context, String where, String order, boolean desc) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        return db.findList(where, order, desc);
    }

    public static void insertRecMonth(Context context, RecMonthInfo entity) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        db.save(entity);
    }

    /**
     * cols is passed to DbHelper.update as given.
     */
    public static void updateRecMonth(Context context, RecMonthInfo entity, String... cols) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        db.update(entity, cols);
    }

    /**
     * Saves the whole list through a single DbHelper.saveAll call.
     */
    public static void insertAllRecMonth(Context context, List<RecMonthInfo> entitys) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        db.saveAll(entitys);
    }

    /**
     * Deletes one entity; this section has no list delete.
     */
    public static void deleteRecMonth(Context context, RecMonthInfo entity) {
        DbHelper<RecMonthInfo> db = new DbHelper<RecMonthInfo>(context, RecMonthInfo.class);
        db.delete(entity);
    }

//
//    Rank
//
    public static RankInfo findRank(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(cx, RankInfo.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<RankInfo> findAllRank(Context context) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        return db.findAll();
    }

    /**
     * Returns every RankInfo row matching where, sorted by order.
     */
    public static List<RankInfo> findListRank(Context context, String where, String order, boolean desc) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        return db.findList(where, order, desc);
    }

    public static void insertRank(Context context, RankInfo entity) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        db.save(entity);
    }

    public static void updateRank(Context context, RankInfo entity, String... cols) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        db.update(entity, cols);
    }

    /**
     * Deletes only the listed RankInfo entities, not the whole table.
     */
    public static void deleteAllRank(Context context, List<RankInfo> entitys) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        db.deleteList(entitys);
    }

    public static void deleteRank(Context context, RankInfo entity) {
        DbHelper<RankInfo> db = new DbHelper<RankInfo>(context, RankInfo.class);
        db.delete(entity);
    }


//
//    各种疾病的推荐检查
//
    public static RecommendCheck findRecommend(Context cx, String where, String orderBy, boolean orderType) {
        // These RecommendCheck methods make the same DbHelper calls as RecommendCheckDao, on the
        // same entity class, so changes here and there affect the same rows.
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(cx, RecommendCheck.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<RecommendCheck> findAllRecommend(Context context) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        return db.findAll();
    }

    public static List<RecommendCheck> findListRecommend(Context context, String where, String order, boolean desc) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        return db.findList(where, order, desc);
    }

    public static void insertRecommend(Context context, RecommendCheck entity) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        db.save(entity);
    }

    /**
     * cols is passed to DbHelper.update as given.
     */
    public static void updateRecommend(Context context, RecommendCheck entity, String... cols) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        db.update(entity, cols);
    }

    /**
     * Saves the whole list through a single DbHelper.saveAll call.
     */
    public static void insertAllRecommend(Context context, List<RecommendCheck> entitys) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        db.saveAll(entitys);
    }

    public static void deleteRecommend(Context context, RecommendCheck entity) {
        DbHelper<RecommendCheck> db = new DbHelper<RecommendCheck>(context, RecommendCheck.class);
        db.delete(entity);
    }

}
