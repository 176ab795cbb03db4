/*
 * Static helpers that read display metrics and convert between dp and px. They also read version
 * data from the installed app or from an apk file, dump the Build class fields by reflection, and
 * block an action with a toast when the active user's uid is "5". Each method works on its own;
 * failures are printed or caught, and the method then returns an empty or partial map.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This class retrieve the information of devices and applications.</p>
 *
 */
public final class DeviceUtils {

    /**
     * 获取屏幕宽度
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        // Reads metrics from the window manager's default display rather than from the resources
        // used by the methods below.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context ctx) {
        // Density is a scale factor to get appropriate spacing
        return ctx.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context ctx, float dp) {
        // Adding 0.5 before the int cast rounds positive results half up: 3dp at density 1.5 gives
        // 4.5+0.5=5.0, so 5px; negative results truncate toward zero.
        return (int) (dp * getDensity(ctx) + 0.5f);
    }

    public static int pxToDp(Context ctx, float px) {
        // Same rounding the other way: 5px at density 1.5 gives 3.33+0.5=3.83, so 3dp.
        return (int) (px / getDensity(ctx) + 0.5f);
    }

    /**
     * Get something like {@code versionName} and {@code versionCode}
     * 获取应用程序版本号
     * @param context 上下文对象context; [context]
     * @return 包含版本号的一个集合
     */
    public static Map<String, String> getAppVersionInfo(final Context context) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 1);
            if(packageInfo != null){
                String str_versionName = packageInfo.versionName;
                String str_versionCode = packageInfo.versionCode + "";
                // A null versionName is stored as the text "null"; if the package lookup fails the
                // map is returned empty.
                if (str_versionName == null) {
                    str_versionName = "null";
                }
                hashMap.put("versionName", str_versionName);
                hashMap.put("versionCode", str_versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Get something like {@code versionName} and {@code versionCode}
     * 获取程序文件的版本号信息，安装时用到
     * @param context 上下文对象
     * @param apkPath apk文件路径
     * @return 包含版本号的一个集合
     */
    public static Map<String, String> getApkVersionInfo(@NonNull final Context context,
                                                        @NonNull String apkPath) {
        HashMap<String, String> versionMap = new HashMap<>();
        PackageManager manager = context.getPackageManager();
        try {
            File apkFile = new File(apkPath);
            if (apkFile.exists()) {
                // Parses the archive without installing it; returns null when the file is not a
                // readable package, leaving the map empty.
                PackageInfo packageInfo = manager.getPackageArchiveInfo(apkPath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    // The "versionName" entry receives the package name and the "versionCode"
                    // entry receives the version name; a null version name becomes "null" through
                    // the concatenation.
                    String versionName = packageInfo.applicationInfo.packageName;
                    //版本号
                    String versionCode = packageInfo.versionName;
                    if (versionName == null) {
                        versionName = "null";
                    }
                    versionMap.put("versionName", versionName);
                    versionMap.put("versionCode", versionCode + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionMap;
    }


    /**
     * 获取Build中的设备信息，返回成键值对
     * @return fields of the {@code Build} class.
     */
    public static HashMap<String, String> getBuildInfo() {
        Class<Build> buildClass = Build.class;
        HashMap<String, String> buildMap = new HashMap<>();
        // Declared fields include static ones; get(null) works only for those, while instance
        // fields throw and null values throw on toString(). Both cases are caught, and those
        // fields are simply left out of the map.
        Field[] buildFileds = buildClass.getDeclaredFields();
        String name, value;
        for (Field field : buildFileds) {
            try {
                field.setAccessible(true); //设置访问权限
                name = field.getName();
                value = field.get(null).toString();
                buildMap.put(name, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildMap;
    }

    /**
     *  当前用户uid为5时拦截操作并提示无权限
     * @return true：拦截成功
     *
     */
    public static boolean isPermissionDenied(){
        Context context = MyApplication.getAppContext();
        // The active account is looked up again on every call.
        UserAccount user = StatefulEntityDao.findOneActive(context);

        // Throws a NullPointerException if the uid is null.
        boolean is_5 = user != null && user.getUid().equals("5");
        boolean result = false;
        // Only the exact uid "5" triggers the toast and a true result; no account, or any other
        // uid, returns false.
        if (is_5) {
            Toast toast = Toast.makeText(context, "抱歉，您没有相关修改权限！", Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
            result = true;
        }
        return result;
    }
}
