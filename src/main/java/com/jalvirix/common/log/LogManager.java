/*
 * Gates logcat output on a process-wide debug flag. It also writes trace text and crash reports by
 * appending to fixed-name files in a configured directory. setConfig sets both static fields and
 * should run before any other call: until then debugging is off and the directory is null, so
 * nothing reaches logcat and saveCrashReport returns null. When debugging is off,
 * logErrorWithContext saves errors as crash-report files instead of writing them to logcat.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.util.Log;

import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogManager {

    /**
     * Both fields are static and shared by every caller; setConfig overwrites the two together.
     */
    private static boolean debugEnabled = false;
    private static String logDirectory = null;

    public static void setConfig(boolean debug, String logPath) {
        debugEnabled = debug;
        logDirectory = logPath;
    }

    /**
     * logInfo and logDebug(msg) both log at debug level under the tag "YB", so info messages look
     * the same as debug ones in logcat.
     */
    public static void logInfo(String msg) {
        logDebug("YB", msg);
    }

    public static void logDebug(String msg) {
        logDebug("YB", msg);
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logVerbose(String msg) {
        logVerbose("YB", msg);
    }

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * Goes through logVerbose, so traces appear at verbose level under the tag "YB".
     */
    public static void logTrace(String msg) {
        logVerbose("YB", msg);
    }

    public static void logTrace(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * Appends info exactly as given, with no newline or timestamp, so callers supply their own
     * separators. Returns the bare file name, not the full path, on success and null when opening
     * or writing throws. The text is encoded by getBytes with the platform default charset.
     */
    public String writeTraceLog(String info) {
        StringBuffer sb = new StringBuffer();
        sb.append(info);

        String filename = "yiban_debug_info_trace.log";
        FileOutputStream fos;
        try {
            filename = "yiban_debug_info_trace.log";
            File file = new File(logDirectory, filename);
            fos = new FileOutputStream(logDirectory + "/" + filename, true);
            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            filename = null;
        }
        return filename;
    }

    public static void logError(String msg) {
        logError("YB", msg);
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * msg is logged only in debug mode. Otherwise only the throwable is saved, and tag and msg are
     * not recorded.
     */
    public static void logErrorWithContext(Context context, String tag, String msg, Throwable error) {
        if (debugEnabled) {
            error.printStackTrace();
            Log.e(tag, msg);
        } else {
            saveCrashReport(context, error);
        }
    }

    public static String saveCrashReport(Context ctx, Throwable ex) {
        if (logDirectory == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // Build info and app version info are merged into one HashMap. A key present in both takes
        // the app value, and the key=value lines come out in hash order rather than a fixed order.
        HashMap<String, String> systemInfo = DeviceUtils.getBuildInfo();
        systemInfo.putAll(DeviceUtils.getAppVersionInfo(ctx));
        for (Map.Entry<String, String> entry : systemInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        sb.append("/****************************/\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Follows getCause until it returns null and prints each cause as its own trace after the
        // top-level one.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();

        // The timestamp has six dash-separated numeric fields, year through second, in the
        // device's default time zone.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        sb.append("时间：" + timestamp + "\n");
        // The user line is written only when an active account is found, and its content is
        // whatever UserAccount.toString returns.
        UserAccount userAccount = StatefulEntityDao.findOneActive(ctx);
        if (null != userAccount) {
            sb.append("用户信息：" + userAccount.toString() + "\n");
        }
        sb.append(result);
        String filename = null;
        FileOutputStream fos;
        try {
            filename = "yiban_serious_err_info_trace.log";
            fos = new FileOutputStream(logDirectory + "/" + filename, true);
            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
            // Returns only the file name; callers join it to logDirectory to get the full path.
            return filename;
        } catch (Exception e) {
            // Only logged to logcat when debug is on; the report itself is not retried.
            logError("LogManager", "an error occured while writing file...");
        }
        return null;

    }
}
