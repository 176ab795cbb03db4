package com.jalvirix.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日历计算。月份从1开始；星期用 0-6 表示周日到周六。
 */
public class CalendarUtil {

    public boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /** 某月的天数；月份 0 和 13 分别按上一年12月和下一年1月算. */
    public int getDaysOfMonth(boolean isLeapYear, int month) {
        // Folds the month into 1..12: 0 becomes 12, 13 becomes 1, 14 becomes 2. isLeapYear is used
        // as given, so for a wrapped February the caller supplies the adjacent year's value.
        switch ((month + 11) % 12 + 1) {
            case 2:
                return isLeapYear ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /** 某月1日是星期几. */
    public int getWeekdayOfMonth(int year, int month) {
        return getWeekday(year, month, 1);
    }

    /** 某天是星期几. */
    public int getWeekday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clears the current time fields so only the date set below counts.
        calendar.clear();
        // Calendar months start at 0, hence month - 1; it is lenient, so day 0 or 32 rolls into
        // the adjacent month.
        calendar.set(year, month - 1, day);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0-6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** "yyyy-MM-dd HH:mm" 转毫秒；格式不对时为0. */
    public static Long toMillis(String dateTime) {
        try {
            // Parsed in the default time zone with a new formatter on each call; a null input
            // throws rather than returning 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
