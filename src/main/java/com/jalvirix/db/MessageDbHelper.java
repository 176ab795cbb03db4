/*
 * Static wrappers that save, query, update and delete Message rows. Each call creates its own
 * DbHelper for Message.class and delegates to it, so the class keeps no state and call order does
 * not matter.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.Message;

import java.util.List;

public class MessageDbHelper {

    public static void deleteList(Context context, List<Message> messages) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        dbHelper.deleteList(messages);
    }

    public static void deleteAll(Context context) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        dbHelper.deleteAll();
    }

    public static void saveList(Context context, List<Message> messages) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        dbHelper.saveAll(messages);
    }

    /**
     * Takes the same where, orderBy and isDesc as findList but returns one entity via findFirst
     * instead of a list.
     */
    public static Message find(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        return dbHelper.findFirst(where, orderBy, isDesc);
    }

    public static List<Message> findList(Context context, String where, String orderBy, boolean isDesc) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        return dbHelper.findList(where, orderBy, isDesc);
    }

    public static List<Message> findAll(Context context) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        return dbHelper.findAll();
    }

    /**
     * cols is forwarded as given; with no column names it arrives as an empty array, not null.
     */
    public static void update(Context context, Message message, String... cols) {
        DbHelper<Message> dbHelper = new DbHelper<>(context, Message.class);
        dbHelper.update(message, cols);
    }
}
