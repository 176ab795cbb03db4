/*
 * Reads and writes string key-value maps in named private SharedPreferences files, and checks for
 * or deletes the XML file behind one. Both file helpers build the same path, dataDir +
 * "/shared_prefs/" + name + ".xml". For example, the name "settings" gives
 * <dataDir>/shared_prefs/settings.xml.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SharedPrefsUtils {

    /**
     * 存储数据到sharedpreferences
     */
    public static boolean saveSharedPrefs(Map<String, String> keyValMap, String file_name, Context context) {
        SharedPreferences sp = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> keys = keyValMap.keySet();
        for (String key : keys) {
            String val = keyValMap.get(key);
            editor.putString(key, val);
        }
        // commit writes synchronously and returns whether it succeeded. Keys already in the file
        // but absent from the map are left as they were.
        boolean flag = editor.commit();
        return flag;
    }

    /**
     * Builds the path from the application's data directory and clears the cached values
     * first. The result of delete is ignored.
     */
    public static void deletePrefsFile(Context context, String file_name) {
        // Clearing and committing empties the stored values through the SharedPreferences API
        // before the file itself is removed.
        context.getSharedPreferences(file_name, Context.MODE_PRIVATE).edit().clear().commit();
        String prifix = context.getApplicationInfo().dataDir;
        String suffix = "/shared_prefs/";
        String file_path = (prifix) + suffix + file_name + ".xml";
        File file_to_delete = new File(file_path);
        if (file_to_delete.exists()) {
            file_to_delete.delete();
        }
    }

    /**
     * 从sharedpreferences读取数据
     */
    public static Map<String, String> loadSharedPrefs(Context context, String file_name, ArrayList<String> keys) {
        SharedPreferences sp = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
        Map<String, String> keyValMap = new HashMap<String, String>();
        for (String key : keys) {
            // A missing key comes back as an empty string, so callers cannot tell a missing key
            // from one stored as "".
            String value = sp.getString(key, "");
            keyValMap.put(key, value);
        }
        return keyValMap;
    }

    /**
     * 判断preferences文件是否存在
     */
    public static boolean prefsFileExists(Context context, String file_name) {
        String prifix = context.getApplicationInfo().dataDir;
        String suffix = "/shared_prefs/";
        String file_path = (prifix) + suffix + file_name + ".xml";
        File file = new File(file_path);
        return file.exists();
    }
}
