package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.UserAccount;

import java.util.List;

/**
 * Static access to UserAccount rows, plus two helpers that hard-code a state filter.
 */
public class StatefulEntityDao {

    public static UserAccount findOneActive(Context cx) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(cx, UserAccount.class);
        // Matches state=0 and passes no order, so which matching row comes first is not fixed by
        // this call.
        return db.findFirst("state=0", null, false);
    }

    public static List<UserAccount> findPageActive(Context context) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        // Matches state=1, orders by id with the flag set to true, and asks for page 0 with a page
        // size of 1.
        return db.findPage("state=1", "id", true,0,1);
    }

    public static UserAccount findOne(Context cx, String where, String orderBy, boolean orderType) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(cx, UserAccount.class);
        return db.findFirst(where, orderBy, orderType);
    }

    public static List<UserAccount> findAll(Context context) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        return db.findAll();
    }

    public static void update(Context context, UserAccount entity, String... cols) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        db.update(entity, cols);
    }

    public static void updateAll(Context context, List<UserAccount> entity, String... cols) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        db.updateAll(entity, cols);
    }



    public static void save(Context context, UserAccount entity) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        db.save(entity);
    }

    public static void delete(Context context, UserAccount entity) {
        DbHelper<UserAccount> db = new DbHelper<UserAccount>(context, UserAccount.class);
        db.delete(entity);
    }
}
