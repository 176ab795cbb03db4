/*
 * Collects static helpers used across the Android UI: back-button wiring, toasts, screen metrics
 * and dp conversion, image display, custom prompt dialogs, date parsing and comparison, status and
 * label lookups, colored text spans, money formatting and joining payment record ids. Each helper
 * is independent; none reads state written by another except dateFormat(), which reuses a
 * per-thread formatter held in dateFormatHolder. Date helpers expect "yyyy-MM-dd" or "yyyy-MM-dd
 * HH:mm" strings, and most of them print the stack trace and return a default when parsing fails.
 * Dialog helpers build a PromptDialog, size it to 60% of the screen width and show it before
 * returning it.
 */
package com.jalvirix.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.ui.gallery.common.GalleryImageLoader;
import com.jalvirix.ui.view.PromptDialog;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CommonUtils {
    private static final String TAG = "Utils";
    /**
     * Per-thread cache for the "yyyy-MM-dd" formatter, filled lazily by dateFormat(), because one
     * SimpleDateFormat instance must not be shared across threads.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>();

    /**
     * The activity's current layout must contain a Button with id backBtn, or the cast and
     * setOnClickListener fail.
     */
    public static void bindBackButton(final Activity activity) {
        Button backButton = (Button) activity.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                // The click is passed to VdsAgent.onClick first, then the activity is finished.
                VdsAgent.onClick(this, v);
                activity.finish();
                InputMethodManager imm =   (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden only when a view still holds focus, because its
                // window token is needed to dismiss the input method.
                if (activity.getCurrentFocus() !=  null){
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}
            }
        });
    }

    /**
     * Returns true if the string is null, empty or contains only whitespace.
     *
     * @param seq the CharSequence to check.
     * @return true if the string is null, empty or blank.
     */
    public static boolean isBlank(final CharSequence seq) {
        return TextUtils.isEmpty(seq) || seq.toString().trim().length() == 0;
    }

    /**
     * Returns true exactly once per install: the first call finds no stored value, defaults to
     * true, writes false and returns true, and every later call reads false.
     */
    public static boolean consumeFirstRunFlag(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean consumed = sharedPreferences.getBoolean("com.yiban", true);
        if (consumed) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.yiban", false);
            // commit() writes synchronously, so the flag is stored before this method returns.
            editor.commit();
        }

        return consumed;
    }

    public static boolean matchesRegex(final String string, final String regex) {
        // String.matches requires the whole string to match, not a substring; a null string or
        // null regex yields false instead of throwing.
        return string != null && regex != null && string.matches(regex);
    }

    public static void showToast(final Context context, final CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast((Toast) toast);
        }
    }

    /**
     * Shows the toast through the handler's thread, so a caller on a background thread can pass a
     * handler bound to the main looper.
     */
    public static void postToast(final Context context, final Handler handler,
                                 final CharSequence text) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // text.toString() is evaluated when the runnable runs, not when postToast is
                // called.
                ToastUtils.showToastText(context, text.toString(),
                        Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 获取屏幕宽度
     */
    public static int screenWidth(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int screenHeight(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 获取屏幕密度
     */
    public static float screenDensity(final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 将dp值转换为像素值
     */
    public static int dipToPixels(final Context context, final float dipValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 9 dp gives
        // 13.5 + 0.5 = 14 px.
        return (int) (context.getResources().getDisplayMetrics().density
                * dipValue + 0.5f);
    }

    public static void displayImage(final String imageurl,
                                    final ImageView imageView) {
        LogManager.logError(TAG, "displayImage");
        // Images are cached in memory and on disk, EXIF orientation is honored and bitmaps are
        // decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
        ImageLoader.display(imageurl, imageView,
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());
    }

    public static Bitmap loadBitmap(final String path, final ImageView imageView) {

        return GalleryImageLoader.decodeForView(path, imageView, true);

    }

    /**
     * 获取应用程序的版本名称
     */
    public static String getVersionName(final Context context) {
        // Stays null when the package manager cannot find this app's own package name.
        String versionName = null;
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 显示自定义对话框
     */
    public static PromptDialog showDialog(final Context context,
                                           boolean cancel, String title, String bodyTip, String okTip,
                                           int whichdialog, final PromptDialog.DialogClickListener dialogClickListener,
                                           DialogInterface.OnDismissListener onDismissListener) {
        // This constructor takes an OK label as well as the title and body; showConfirmDialog uses
        // the overload without one.
        PromptDialog dialog = new PromptDialog(context, R.style.MyDialogStyle, title,
                bodyTip, okTip, whichdialog, dialogClickListener);
        dialog.setCanceledOnTouchOutside(cancel);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenWidth = screenWidth(context);
        // The dialog is 60% of the screen width; on a 1080 px wide screen lp.width becomes 648.
        lp.width = (int) (screenWidth * 0.6);

        dialog.setOnDismissListener(onDismissListener);
        // The modified layout attributes must be written back to the window before show() for the
        // width to take effect.
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }

    /**
     * 关闭对话框
     */
    public static void dismissDialog(PromptDialog dialog) {
        // Null-tolerant so callers can dismiss a dialog field that may never have been shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Same sizing and listener setup as showDialog, but builds the PromptDialog without an OK
     * label.
     */
    public static PromptDialog showConfirmDialog(final Context context,
                                                  boolean cancel, String title, String bodyTip, int whichdialog,
                                                  final PromptDialog.DialogClickListener dialogClickListener,
                                                  DialogInterface.OnDismissListener onDismissListener) {
        PromptDialog dialog = new PromptDialog(context, R.style.MyDialogStyle, title,
                bodyTip, whichdialog, dialogClickListener);
        dialog.setCanceledOnTouchOutside(cancel);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenWidth = screenWidth(context);
        lp.width = (int) (screenWidth * 0.6);
        dialog.setOnDismissListener(onDismissListener);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    public static String currentDateTimeSlash() {
        // A new formatter is created on each call, so this is callable from any thread;
        // isBeforeNow reparses this slash format to get the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentDateTime = sdf.format(new Date());
        return currentDateTime;
    }

    public static String currentDateTimeMinute() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = sdf.format(new Date());
        return currentDateTime;
    }

    /**
     * Expects a date "yyyy-MM-dd"; a string without three dash-separated numbers throws while
     * splitting or parsing.
     */
    public static String wrapWithWeekday(String date, String defaultValue) {
        CalendarUtil cu = new CalendarUtil();
        String dates[] = date.split("-");
        // CalendarUtil.getWeekday receives the month as written in the string, without subtracting
        // one.
        int weekday = cu.getWeekday(Integer.parseInt(dates[0]),
                Integer.parseInt(dates[1]), Integer.parseInt(dates[2]));
        String weekdayNumber = "";
        switch (weekday) {
            case 0:
                weekdayNumber = "";
                break;

            case 1:
                weekdayNumber = "";
                break;
            case 2:
                weekdayNumber = "";
                break;
            case 3:
                weekdayNumber = "";
                break;
            case 4:
                weekdayNumber = "";
                break;
            case 5:
                weekdayNumber = "";
                break;
            case 6:
                weekdayNumber = "";
                break;
        }
        // The result has the form date + "(" + weekday label + ")" + defaultValue, e.g.
        // "2020-03-05(label)" followed by defaultValue.
        String dateWithWeekday = date + "(" + weekdayNumber + ")"
                + defaultValue;
        return dateWithWeekday;
    }

    /**
     * The bounds are exclusive: a date equal to start or to end returns false, and any null
     * argument also returns false.
     */
    public static boolean isBetween(Date beOfSth, Date start, Date end) {
        boolean isBetween = false;
        if (beOfSth == null || start == null || end == null) {
            return isBetween;
        }
        Calendar beOfSthC = Calendar.getInstance();
        beOfSthC.setTime(beOfSth);
        Calendar startC = Calendar.getInstance();
        startC.setTime(start);
        Calendar endC = Calendar.getInstance();
        endC.setTime(end);
        if (beOfSthC.after(startC) && beOfSthC.before(endC)) {
            isBetween = true;
        }
        return isBetween;

    }

    /**
     * Returns null when the text does not match "yyyy-MM-dd HH:mm"; the exception is only printed.
     */
    public static Date parseDateTime(String dateTime) {
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            date = format.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns 2 when at least one whole minute has passed since the given "yyyy-MM-dd HH:mm" time,
     * and -1 when the time is in the future, under a minute ago or unparsable.
     */
    public static int elapsedStatus(String oldTimeString) {
        int status = -1;
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long elapsedTimeInMinutes;
        try {
            Date oldTime = sdf.parse(oldTimeString);
            long elapsedTime = currentTime - oldTime.getTime();
            if (elapsedTime < 0) {
                status = -1;
            } else {
                // Integer division truncates: 90 seconds gives 1 minute and status 2, while 30
                // seconds gives 0 and status stays -1.
                elapsedTimeInMinutes = elapsedTime / 1000 / 60;
                String elapsedTimeString = "";
                if (elapsedTimeInMinutes > 0) {
                    elapsedTimeString = elapsedTimeInMinutes + "";
                }
                if (elapsedTimeInMinutes > 0) {
                    status = 2;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns false when the input cannot be parsed, as well as when the time is now or later.
     */
    public static boolean isBeforeNow(String dateTime) {
        boolean before = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = format.parse(dateTime);
            // The current time is formatted with slashes and parsed back with the Date(String)
            // constructor, which keeps seconds but drops milliseconds.
            Date now = new Date(currentDateTimeSlash());
            if (date.before(now)) {
                before = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return before;
    }

    /**
     * Code 2, 3 and 4 each map to a specific string resource; 0 and every other value fall back to
     * take_no.
     */
    public static String takeStatusText(Context context, int tookStatus) {
        String statusText = "";
        if (tookStatus == 0) {
            statusText = context.getString(R.string.take_no);
        } else if (tookStatus == 2) {
            statusText = context.getString(R.string.is_tiem_out);
        } else if (tookStatus == 4) {
            statusText = context.getString(R.string.took_num);
        } else if (tookStatus == 3) {
            statusText = context.getString(R.string.treamented);
        } else {
            statusText = context.getString(R.string.take_no);
        }
        return statusText;
    }

    /**
     * Only status 0 produces non-empty text ("已轮到您就诊"); every other value returns an empty string.
     */
    public static String statusText(int tookStatus) {
        String statusText = "";
        if (tookStatus == 1) {
            statusText = "";
        } else if (tookStatus == 0) {
            statusText = "已轮到您就诊";
        } else {
            statusText = "";
        }
        return statusText;
    }

    public static int toVisibility(int timeout) {
        int toVisibility = View.VISIBLE;
        // Only a timeout of exactly 0 hides the view; every other value, negatives included, keeps
        // it visible.
        if (timeout == 0) {
            toVisibility = View.GONE;
        }
        return toVisibility;

    }

    public static SpannableStringBuilder buildNumberSpan(Context context, int num) {
        int red = Color.RED;
        ForegroundColorSpan redColorSpan = new ForegroundColorSpan(red);
        // The formatted resource text must be at least 9 characters long, since the span runs from
        // index 4 to five characters before the end.
        String numberText = context.getString(R.string.line_with_num, num);
        SpannableStringBuilder sb = new SpannableStringBuilder(
                numberText);
        // With a 12-character formatted string, the red span covers indices 4 to 7 (end
        // exclusive), leaving the first four and last five characters uncolored.
        sb.setSpan(redColorSpan, 4, numberText.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static SpannableStringBuilder buildCardLabelSpan(String name, boolean cardOnly) {
        int orange = 0xfffca61d;
        int grey = 0xff999999;
        int blue = 0xffff8381;
        ForegroundColorSpan orangeColorSpanName = new ForegroundColorSpan(orange);
        ForegroundColorSpan greyColorSpanLabel = new ForegroundColorSpan(grey);
        ForegroundColorSpan blueLabelSpan = new ForegroundColorSpan(blue);
        String origin = "" + name + " 所用的 就诊卡/住院号";
        if (cardOnly) {
            origin = "" + name + " 所用的 就诊卡";
        }

        int len = origin.length();

        SpannableStringBuilder sb = new SpannableStringBuilder(origin);
        // The offsets assume the name starts at index 4; for a 2-character name the orange span
        // covers 4 to 6, the grey spans 6 to 10 and 10 to the end.
        sb.setSpan(greyColorSpanLabel, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(orangeColorSpanName, 4, name.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(greyColorSpanLabel, name.length() + 4, name.length() + 4 + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(greyColorSpanLabel, name.length() + 4 + 4, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static SpannableStringBuilder buildTwoPartSpan(String part1, String part2) {
        int orange = 0xfffca61d;
        int darkGrey = 0xff333333;
        ForegroundColorSpan orangeColorSpanName = new ForegroundColorSpan(orange);
        ForegroundColorSpan darkGreyColorSpanLabel = new ForegroundColorSpan(
                darkGrey);
        // Unlike buildCardLabelSpan, the later offsets are clamped with Math.min so no span end
        // passes the end of the text.
        String origin = "" + part1
                + " 所用的" + part2;
        int len = origin.length();

        SpannableStringBuilder sb = new SpannableStringBuilder(origin);
        sb.setSpan(darkGreyColorSpanLabel, 0, 4,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(orangeColorSpanName, 4, part1.length() + 4,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(darkGreyColorSpanLabel, part1.length() + 4,
                Math.min(part1.length() + 4 + 4, len),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(darkGreyColorSpanLabel, Math.min(part1.length() + 4 + 4, len),
                len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * The month is passed to Calendar.set unchanged and Calendar counts months from 0, so
     * "2020-03-05" yields a Calendar in April; hour, minute and second keep the current time of
     * day.
     */
    public static Calendar parseDateToCalendar(String dateString) {
        String[] dateSplited = dateString.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(dateSplited[0]),
                Integer.parseInt(dateSplited[1]),
                Integer.parseInt(dateSplited[2]));
        return calendar;
    }

    public static Calendar parseDateMonthZeroBased(String dateString) {

        String[] dateSplited = dateString.split("-");
        Calendar calendar = Calendar.getInstance();

        // Subtracting one converts the 1-based month in the string to Calendar's 0-based month, so
        // "2020-03-05" yields March 5.
        calendar.set(Integer.parseInt(dateSplited[0]),
                Integer.parseInt(dateSplited[1]) - 1,
                Integer.parseInt(dateSplited[2]));

        return calendar;
    }

    /**
     * Returns -1 for a null or empty code; otherwise the returned value equals the parsed number,
     * and non-numeric text throws NumberFormatException.
     */
    public static int normalizeCode(String code) {
        int normalized = -1;
        if (!TextUtils.isEmpty(code)) {
            normalized = Integer.valueOf(code);
            if (normalized == 4) {
                normalized = 4;
            } else if (normalized == 5) {
                normalized = 5;
            } else if (normalized == 6) {
                normalized = 6;
            } else if (normalized == 7) {
                normalized = 7;
            } else if (normalized == 8) {
                normalized = 8;
            } else if (normalized == 11) {
                normalized = 11;
            } else if (normalized == 12) {
                normalized = 12;
            }
        }
        return normalized;
    }

    /**
     * An empty or null code returns an empty string without parsing; a non-numeric code throws
     * NumberFormatException.
     */
    public static String statusLabel(String code) {
        String status = "";
        if (!TextUtils.isEmpty(code)) {
            int normalized = Integer.valueOf(code);
            if (normalized == 1) {
                status = "";
            } else if (normalized == 4) {
                status = "";
            } else if (normalized == 5) {
                status = "";
            } else if (normalized == 6) {
                status = "";
            } else if (normalized == 7) {
                status = "";
            } else if (normalized == 8) {
                status = "";
            } else if (normalized == 11) {
                status = "";
            } else if (normalized == 12) {
                status = "";
            } else {
                status = "";
            }
        }
        return status;
    }

    /**
     * Returns -1 for a null or empty flag, otherwise the parsed integer unchanged; non-numeric
     * text throws NumberFormatException.
     */
    public static int normalizeFlag(String flag) {
        int normalized = -1;
        if (!TextUtils.isEmpty(flag)) {
            normalized = Integer.valueOf(flag);
            if (normalized == 0) {
                normalized = 0;
            } else if (normalized == 1) {
                normalized = 1;
            }
        }
        return normalized;
    }

    /**
     * Joins each record's outId with commas, e.g. ids "A" and "B" give "A,B"; a null list gives an
     * empty string and null records are skipped.
     */
    public static String joinEntityIds(ArrayList<PaymentRecord> paymentRecords) {
        if (paymentRecords == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (paymentRecords != null && paymentRecords.size() > 0) {
            for (int i = 0; i < paymentRecords.size(); i++) {
                PaymentRecord paymentRecord = paymentRecords.get(i);
                if (paymentRecord != null) {
                    // The comma is decided by list position, so only the element at the last index
                    // is written without a trailing comma.
                    if (i < paymentRecords.size() - 1) {
                        sb.append(paymentRecord.outId + ",");
                    } else {
                        sb.append(paymentRecord.outId);
                    }
                }
            }
        }
        return sb.toString();
    }

    public static String formatMoney(String string) {
        // Any input containing "null" as a substring, as well as null or empty input, is treated
        // as zero and returns "0.00".
        if (TextUtils.isEmpty(string) || string == null
                || string.equals("null") || string.contains("null")) {
            string = "0.00";
            return string;
        }
        DecimalFormat df = new DecimalFormat();
        // The pattern groups thousands and always prints two decimals: 1234.5 becomes "1,234.50".
        df.applyPattern("##,###.00");

        // Non-numeric text makes Double.parseDouble throw NumberFormatException.
        string = df.format(Double.parseDouble(string));
        // The pattern has no required integer digit, so zero formats as ".00" and is replaced with
        // "0.00".
        if (string.equals(".00")) {
            string = "0.00";
        }
        return string;
    }

    /**
     * Categories outside 1 to 6 keep the initial empty string.
     */
    public static String categoryLabel(int category) {
        String label = "";
        if (category == 1) {
            label = "";
        } else if (category == 2) {
            label = "";
        } else if (category == 3) {
            label = "";
        } else if (category == 4) {
            label = "";
        } else if (category == 5) {
            label = "";
        } else if (category == 6) {
            label = "";
        }
        return label;
    }

    public static boolean isToday(String day) {
        // Starts as true, so a null or empty day and an unparsable day both report as today.
        boolean todayEquals = true;
        try {
            if (!TextUtils.isEmpty(day)) {
                Calendar current = Calendar.getInstance();
                current.setTime(new Date(System.currentTimeMillis()));
                Calendar dayc = Calendar.getInstance();
                dayc.setTime(dateFormat().parse(day));
                if (dayc.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
                    // Comparing day-of-year within the same year decides the match; any non-zero
                    // offset, before or after, means a different day.
                    int thisYearOffset = dayc.get(Calendar.DAY_OF_YEAR)
                            - current.get(Calendar.DAY_OF_YEAR);
                    if (thisYearOffset > 0 || thisYearOffset < 0) {
                        todayEquals = false;
                    }
                } else {
                    todayEquals = false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return todayEquals;
    }

    /**
     * Each thread creates its formatter on first use and reuses it afterwards, so isToday never
     * shares one SimpleDateFormat between threads.
     */
    private static SimpleDateFormat dateFormat() {
        if (dateFormatHolder.get() == null) {
            dateFormatHolder.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return dateFormatHolder.get();
    }

    /**
     * Returns null when the text does not match "yyyy-MM-dd"; the exception is only printed.
     */
    public static Date parseDate(String dateTime) {
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            date = format.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Produces the same "yyyy-MM-dd HH:mm" format that parseDateTime, elapsedStatus and
     * isBeforeNow read.
     */
    public static String currentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = sdf.format(new Date());
        return currentDateTime;
    }

}
