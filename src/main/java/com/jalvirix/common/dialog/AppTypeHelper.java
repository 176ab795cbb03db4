/*
 * Keeps the app's limit flag in default shared preferences under "app_limit" and copies it into
 * AppConfig.locationEnabled. checkAppType reads the stored value when one exists. Otherwise it
 * calls reportAppType, which builds and logs a JSON object with AppType 1 and stores nothing.
 */
package com.jalvirix.common.dialog;

import android.preference.PreferenceManager;

import com.jalvirix.common.AppConfig;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app类型助手
 */
public class AppTypeHelper {
  private static final String TAG = "AppTypeHelper";

  public static final String APP_CODE = "11017";
  public static final String KEY_APP_TYPE = "AppType";

  public static final String KEY_LIST_APP_CONFIG = "ListAppConfig";
  public static final String KEY_CONFIG_VALUE = "ConfigValue";

  public static void checkAppType() {
    try {
      // getAppLimit throws IllegalStateException when the value is missing, and this check keeps
      // that from happening on the path below.
      if (isAppLimitMissing()) {
        //本地缓存中为空
        reportAppType(1);
      } else {
        //本地缓存已经存在，
        AppConfig.locationEnabled = getAppLimit();
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public static void reportAppType(int nType) {
    LogManager.logDebug(TAG, "getLimitByAppType : ");
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("AppType", 1);
      LogManager.logTrace(TAG, "type=" + APP_CODE + jsonObject.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static boolean getAppLimit() {
    if (isAppLimitMissing()) {
      throw new IllegalStateException("It is not save in local, it need to update.");
    }
    int appLimit = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
        .getInt("app_limit", 0);
    // Any stored value other than 0 counts as enabled.
    return appLimit != 0;
  }

  public static boolean isAppLimitMissing() {
    int appLimit = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
        .getInt("app_limit", -1);
    // -1 is the missing sentinel, so a stored -1 is also treated as missing.
    return appLimit == -1;
  }

  private static void saveAppLimit(int appLimit) {
    PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
        .edit()
        .putInt("app_limit", appLimit)
        .commit();
  }

}
