/*
 * Backs a calendar row of seven cells, one per weekday, for one week of a given month. The full
 * constructor records today's date and loads month values through CalendarUtil with loadMonth.
 * fillDayLabels then writes the week's seven day numbers; in week 1 these include trailing days of
 * the previous month unless the loaded first-weekday value is 7. getView rebuilds a date from each
 * label through getYearAt and getMonthAt, disables cells earlier than today, and marks the cell at
 * selectedIndex as selected. computeTodayIndex and setSelectedIndex set that index, and
 * getWeekRowCount reports how many week rows the month spans.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CalendarUtil;
import com.quanliucheng.jxrmyy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {

    private boolean selectedYear = false;
    /**
     * Set by loadMonth from calendarUtil.getDaysOfMonth for the loaded month; getWeekRowCount adds
     * the leading cells to it to size the grid.
     */
    private int firstWeekday = 0;
    /**
     * Set by loadMonth from calendarUtil.getWeekdayOfMonth; fillDayLabels and getWeekRowCount use
     * it as the count of leading cells taken from the previous month, with 7 treated as zero.
     */
    private int daysInMonth = 0;
    private int nextMonthFirstWeekday = 0;
    private int weekOfYear = 0;
    /**
     * Set by loadMonth from getDaysOfMonth for the month before; the leading labels of week 1
     * count back from this value.
     */
    private int prevMonthFirstWeekday = 0;
    private int weekRowCount;
    private int weekRowOffset = 0;

    private CalendarUtil calendarUtil = null;
    private Resources resources = null;
    private Drawable highlightDrawable = null;

    /**
     * Holds exactly seven labels, one per weekday of the displayed week; getCount and getItem read
     * this array, so the grid always has seven cells.
     */
    private String[] dayLabels = new String[7];
    /**
     * Month and day carry no leading zero, so the parts split on the dash parse straight to ints.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");

    private int lastSelectedIndex = -1;
    private String todayDate = "";

    private String todayYearText = "";
    private String todayMonthText = "";
    private String todayDayText = "";

    private String displayYearText = "";
    private String displayMonthText = "";
    private String displayWeekText = "";
    private String displayDayText = "";

    private Context context;
    /**
     * Index of the highlighted cell, where -1 means none; getView selects it only when that cell's
     * date is not in the past.
     */
    private int selectedIndex = -1;
    private static String LOG_TAG = "CalendarAdapter";

    private int pendingCount = 0;


    private int monthIndex;
    private int weekNumber = 0;
    private boolean weekMode;

    public CalendarAdapter() {
        // calendar is declared further down, but all field initializers run before this
        // constructor body, so here it already holds the current time.
        todayDate = dateFormat.format(new Date());
        todayYearText = todayDate.split("-")[0];
        todayMonthText = todayDate.split("-")[1];
        todayDayText = todayDate.split("-")[2];
        todayMonth =Integer.parseInt(todayMonthText);

        // Moves the time to today's midnight; set leaves MILLISECOND untouched, so todayMillis can
        // sit up to 999 ms past midnight.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        todayMillis = calendar.getTimeInMillis();
    }

    /**
     * The first int argument becomes displayYearText and the second displayMonthText; getMonthAt
     * and getYearAt read those as year and month. weekCount selects the row that fillDayLabels
     * fills and is also kept as weekNumber.
     */
    public CalendarAdapter(Context context, Resources resources, int initMonth,
                           int initYear, int weekCount, int monthCount, int monthIndex, boolean weekMode) {
        this();
        this.context = context;
        this.resources = resources;
        this.monthIndex = monthIndex;
        this.weekNumber = weekCount;
        this.weekMode = weekMode;

        calendarUtil = new CalendarUtil();

        weekOfYear = calendarUtil.getWeekday(
                initMonth,
                initYear,
                calendarUtil.getDaysOfMonth(calendarUtil
                        .isLeapYear(initMonth), initYear));

        Log.i(LOG_TAG, "week_c:" + weekCount);

        displayYearText = String.valueOf(initMonth);
        displayMonthText = String.valueOf(initYear);
        displayDayText = String.valueOf(todayDayText);

        // loadMonth must run before fillDayLabels, which reads daysInMonth and
        // prevMonthFirstWeekday set there.
        loadMonth(Integer.parseInt(displayYearText), Integer.parseInt(displayMonthText));
        displayWeekText = String.valueOf(weekCount);
        fillDayLabels(Integer.parseInt(displayYearText), Integer.parseInt(displayMonthText), Integer.parseInt(displayWeekText));
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Gives today's cell in a row that starts on Sunday: a weekday value of 7 maps to cell 0 and
     * any other value is used as is. selectedIndex is overwritten with the result.
     */
    public int computeTodayIndex() {
        int initYear = Integer.parseInt(todayYearText);
        int initMonth = Integer.parseInt(todayMonthText);
        int initDay = Integer.parseInt(todayDayText);

        int weekDayIndex = calendarUtil.getWeekday(initYear, initMonth, initDay);
        if (weekDayIndex == 7) {
            selectedIndex = 0;
        } else {
            selectedIndex = weekDayIndex;
        }
        return selectedIndex;
    }

    /**
     * In week mode, first-week cells before firstDay belong to the previous month, and January wraps back to
     * 12. A firstDay of 7 means the row has no leading days from another month.
     */
    public int getMonthAt(int position) {
        // The weekNumber < 2 test limits the previous-month case to the first week row, so later
        // rows always belong to the displayed month.
        int firstDay = calendarUtil.getWeekdayOfMonth(Integer.parseInt(displayYearText),
                Integer.parseInt(displayMonthText));

        if (weekMode) {
            if (firstDay != 7) {
                if (position < firstDay && weekNumber < 2) {
                    if (Integer.parseInt(displayMonthText) - 1 == 0) {
                        return 12;
                    }
                    return Integer.parseInt(displayMonthText) - 1;
                } else {
                    return Integer.parseInt(displayMonthText);
                }
            } else {
                return Integer.parseInt(displayMonthText);
            }
        } else {
            return Integer.parseInt(displayMonthText);
        }
    }

    /**
     * Mirrors getMonthAt. Only a leading first-week cell of a January row steps back a year: with
     * month 1 and position below firstDay it returns displayYearText - 1. A leading cell of any
     * other month keeps the year.
     */
    public int getYearAt(int position) {
        int firstDay = calendarUtil.getWeekdayOfMonth(Integer.parseInt(displayYearText),
                Integer.parseInt(displayMonthText));

        if (weekMode) {
            if (firstDay != 7) {
                if (position < firstDay && weekNumber < 2) {
                    if (Integer.parseInt(displayMonthText) - 1 == 0) {
                        return Integer.parseInt(displayYearText) - 1;
                    }
                    return Integer.parseInt(displayYearText);
                } else {
                    return Integer.parseInt(displayYearText);
                }
            } else {
                return Integer.parseInt(displayYearText);
            }
        } else {
            return Integer.parseInt(displayYearText);
        }
    }

    /**
     * Stores the values that fillDayLabels and getWeekRowCount need. The first argument goes to
     * isLeapYear and the second to getDaysOfMonth. The previous and next values use the second
     * argument minus and plus one, with the same leap flag.
     */
    public void loadMonth(int currMonth, int currYear) {
        selectedYear = calendarUtil.isLeapYear(currMonth);
        firstWeekday = calendarUtil.getDaysOfMonth(selectedYear, currYear);
        daysInMonth = calendarUtil.getWeekdayOfMonth(currMonth, currYear);

        prevMonthFirstWeekday = calendarUtil.getDaysOfMonth(selectedYear, currYear - 1);
        nextMonthFirstWeekday = calendarUtil.getDaysOfMonth(selectedYear, currYear + 1);

    }

    /**
     * With d leading cells, week 1 takes the last d days counted back from prevMonthFirstWeekday
     * and then counts from 1; later weeks continue from 7 - d + 1. Example: d = 3 and
     * prevMonthFirstWeekday = 30 give 28 29 30 1 2 3 4 for week 1 and 5 to 11 for week 2. With d =
     * 7 the row starts at 1 + (week - 1) * 7.
     */
    public void fillDayLabels(int currMonth, int currYear, int week) {
        for (int i = 0; i < dayLabels.length; i++) {
            if (daysInMonth == 7) {
                dayLabels[i] = String.valueOf(i + 1 + (week - 1) * 7);
            } else {
                if (week == 1) {
                    if (i < daysInMonth) {
                        dayLabels[i] = String.valueOf(prevMonthFirstWeekday
                                - (daysInMonth - (i + 1)));
                    } else {
                        dayLabels[i] = String.valueOf((i - daysInMonth) + 1);
                    }
                } else {
                    dayLabels[i] = String.valueOf(7 - daysInMonth + 1 + i + (week - 2) * 7);
                }
            }
        }
    }

    /**
     * Returns the array itself, so later fillDayLabels calls change what any holder of it sees.
     */
    public String[] getDayLabels() {
        return this.dayLabels;
    }

    /**
     * Rounds (leading cells + firstWeekday) / 7 up, with a leading value of 7 counted as 0, and
     * caches the result. Example: 3 leading and 31 give 34, which is four full rows plus a
     * remainder, so 5; 0 leading and 28 give exactly 4.
     */
    public int getWeekRowCount() {
        if (((daysInMonth == 7 ? 0 : daysInMonth) + firstWeekday) % 7 == 0) {
            weekRowCount = ((daysInMonth == 7 ? 0
                    : daysInMonth) + firstWeekday)
                    / 7;
        } else {
            weekRowCount = ((daysInMonth == 7 ? 0
                    : daysInMonth) + firstWeekday)
                    / 7 + 1;
        }
        return weekRowCount;
    }

    public void onMonthChanged(int currMonth, int currYear) {

    }

    @Override
    public int getCount() {
        return dayLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return dayLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Today's midnight, set by the constructor; getView compares each cell's date against it.
     */
    private long todayMillis;

    private Calendar calendar = Calendar.getInstance();

    private int todayMonth = 0;

    private int dayCountOffset = 0;

    private int leadingBlankDays = 0;
    private int trailingBlankDays = 0;

    private int firstDayCache = 0;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell keeps its view; a new cell is inflated without a parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_calendar, null);
        }

        final TextView dateNumber = (TextView) view.findViewById(R.id.tv_num);
        TextView tvDayInWeek = (TextView) view.findViewById(R.id.tv_day_in_week);
        tvDayInWeek.setText(getWeekdayName(position));

        String date = dayLabels[position];
        dateNumber.setText(date);

        // clear resets every field, milliseconds included, so each cell time is an exact midnight.
        // Calendar months are zero-based, hence the - 1 below.
        calendar.clear();
        // parseInt throws on a label that is not a number, so dayLabels must be filled before the
        // first getView, as the full constructor does.
        calendar.set(getYearAt(position), getMonthAt(position) - 1, Integer.parseInt(date), 0, 0, 0);
        long timeInMillis = calendar.getTimeInMillis();
        LogManager.logDebug(LOG_TAG, " time millis : " + timeInMillis + " curTimeInMillis : " + todayMillis + " time : " + (todayMillis - timeInMillis));
        // The one-minute margin keeps today's cell enabled, because its midnight differs from
        // todayMillis only by the leftover milliseconds. Earlier days fall below the margin and
        // are disabled.
        if (timeInMillis < (todayMillis - 60 * 1000)) {
            // 设置过期日期
            dateNumber.setSelected(false);
            dateNumber.setEnabled(false);
        } else {
            dateNumber.setEnabled(true);

            if (selectedIndex == position) {
                dateNumber.setSelected(true);
            } else {
                // 设置日期默认显示
                dateNumber.setSelected(false);
            }
        }

        return view;
    }

    /**
     * Maps cell 0 to 日 through cell 6 to 六, a row starting on Sunday; any other position falls
     * back to 日.
     */
    private String getWeekdayName(int position) {
        String weekdayName = "日";
        if (position == 0) {
            weekdayName = "日";
        } else if (position == 1) {
            weekdayName = "一";
        } else if (position == 2) {
            weekdayName = "二";
        } else if (position == 3) {
            weekdayName = "三";
        } else if (position == 4) {
            weekdayName = "四";
        } else if (position == 5) {
            weekdayName = "五";
        } else if (position == 6) {
            weekdayName = "六";
        }
        return weekdayName;
    }
}
