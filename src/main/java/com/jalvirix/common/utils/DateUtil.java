/*
 * Formats Unix timestamps given in seconds as date strings, and works out rough ages from them.
 * Each method builds its own SimpleDateFormat, which uses the device's default time zone and
 * locale. Seconds are multiplied by 1000 before formatting, so callers must pass seconds, not
 * milliseconds.
 */
package com.jalvirix.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date Operator Utils
 * 
 */
public class DateUtil {

	/**
	 * 获取当前时间戳（秒数）
	 * 
	 * @return
	 */
	public static long getCurrentTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 
	 * 获得昨天的日期
	 * 
	 * 
	 * @return 昨天的日期
	 */

	public static String getYesterdayDate() {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = simpleDateFormat.format(calendar.getTime());
		return date;

	}

	public static String getTodayDate() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = simpleDateFormat.format(new Date());
		return date;
	}

	/* 将时间戳（秒）格式化为 yyyy-MM-dd HH:mm:ss 字符串 */
	public static String formatDateTime(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(time * 1000);
	}

	public static String formatDate(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(time * 1000);
	}

	public static String formatMinuteChar(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String minuteChar = formatter.format(time * 1000);
		String[] strs = minuteChar.split(" ");
		// The space separates the date from the time, so "2012-02-11 08:05" yields "08:05".
		return strs.length > 1 ? strs[1] : null;
	}

	public static String formatBlank(long time) {

		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

		return formatter.format(time * 1000);
	}

	public static String formatBlankPattern(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		return formatter.format(time * 1000);
	}

	/**
	 * 把unix时间戳转换成不同的时间单位的方法
	 * 
	 * @param time
	 * @return 以day显示为主
	 */
	public static String getRelativeTime(long time) {
		long nowTime = System.currentTimeMillis() / 1000;
		long timeBetWeen = nowTime - time;
		// Only the number is returned and its unit follows from the branch: 150 s gives "2"
		// (minutes) and 7200 s gives "2" (hours). A future timestamp gives a negative difference,
		// matches no branch and falls through to "刚刚".
		if (timeBetWeen < 60 && timeBetWeen >= 0) {
			return "刚刚";
		} else if (timeBetWeen >= 60 && timeBetWeen < 3600) {
			return timeBetWeen / 60 + "";
		} else if (timeBetWeen >= 3600 && timeBetWeen < 24 * 3600) {
			return timeBetWeen / 3600 + "";
		} else if (timeBetWeen >= 24 * 3600 && timeBetWeen < 30 * 24 * 3600) {
			return timeBetWeen / 3600 / 24 + "";
		} else if (timeBetWeen >= 30 * 24 * 3600 && timeBetWeen < 360 * 24 * 3600) {
			// A month counts as 30 days and a year as 12 such months (360 days). For example, 400
			// days gives 400/30 = 13, and 13/12 = 1.
			return timeBetWeen / 3600 / 24 / 30 + "";
		} else if (timeBetWeen >= 360 * 24 * 3600) {
			return timeBetWeen / 3600 / 24 / 30 / 12 + "";
		}
		return "刚刚";
	}

	/**
	 * 把unix时间戳转换成不同的时间单位的方法
	 * 
	 * @param time
	 * @return 以分为单位
	 */
	public static String getMinutesAgo(long time) {
		long nowTime = System.currentTimeMillis() / 1000;
		long timeBetWeen = nowTime - time;

		// Integer division truncates, so 119 seconds gives "1".
		return timeBetWeen / 60 + "";

	}

	/**
	 * 
	 * 传入一个2012-02-11格式的字符串,返回2012-02-11
	 */
	public static String normalizeDate(String date) {
		// SimpleDateFormat is lenient by default, so "2012-2-1" comes back as "2012-02-01" and
		// "2012-02-30" rolls over to "2012-03-01". Text that cannot be parsed is returned
		// unchanged.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		try {
			Date dateDate = formatter.parse(date);
			date = formatter.format(dateDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

}
