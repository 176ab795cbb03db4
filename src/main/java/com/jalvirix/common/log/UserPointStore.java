/*
 * Keeps a point total in the private "YB" preferences under a key taken from that file's "user"
 * entry. The key is read once in the constructor, so a change to "user" only takes effect in a new
 * instance. With an empty key, reads return 0 and writes are skipped.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户积分存储器
 */
public class UserPointStore {

    private final static int KEY_CODE_6002 = 6002;
    private final static int KEY_CODE_6003 = 6003;

    private final static int KEY_CODE_6011 = 6011;
    private final SharedPreferences prefs;
    private final String userKey;
    private Context context;

    public UserPointStore(Context context) {
        prefs = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        this.context = context;
        userKey = prefs.getString("user", "");
    }

    public int getPoints() {
        // Returns 0 without touching preferences when no user key was stored.
        return !userKey.equals("") ? prefs.getInt(userKey, 0) : 0;
    }

    public void addPoints(int point) {
        if (!userKey.equals("")) {
            // This read-then-write is not atomic, so two instances adding at once can lose an
            // update; point may be negative, and the int sum can overflow.
            int before = prefs.getInt(userKey, 0);
            SharedPreferences.Editor mEdit = prefs.edit();
            mEdit.putInt(userKey, before + point); //存入数据
            // commit writes synchronously before returning.
            mEdit.commit();
        }
    }
}
