// Stand-in for Horizontal-Calendar's HorizontalCalendar and its Builder, which no registry serves.
// A horizontal strip of the days from the start date up to, not including, the end date; each shows
// its day name, day number, month and the value given for it. Tapping a day selects it and reports
// it, with its index, to the listener.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HorizontalCalendar {
    private final HorizontalCalendarView calendarView;
    private final List<Date> dates = new ArrayList<Date>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private Date startDate;
    private Date endDate;
    private Date selectedDate;
    private HorizontalCalendarListener listener;
    private int daysOnScreen = 5;
    private SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd", Locale.getDefault());
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private boolean showDayName = true;
    private boolean showMonthName = true;
    private int textColorNormal = Color.LTGRAY;
    private int textColorSelected = Color.WHITE;
    private int selectedBackgroundColor;

    HorizontalCalendar(HorizontalCalendarView calendarView) {
        this.calendarView = calendarView;
        calendarView.setAdapter(new DateAdapter());
    }

    /** Values shown under the days, by date. */
    public void a(Map<Date, String> dateValues) {
        values.clear();
        for (Map.Entry<Date, String> entry : dateValues.entrySet()) {
            values.put(dayKey.format(entry.getKey()), entry.getValue());
        }
    }

    /** Start date. */
    public void b(Date start) {
        startDate = start;
    }

    /** End date, not included. */
    public void c(Date end) {
        endDate = end;
    }

    /** Selects a day without reporting it. */
    public void d(Date date) {
        selectedDate = date;
        calendarView.getAdapter().notifyDataSetChanged();
    }

    /** Rebuilds the strip from the current dates and values. */
    public void a() {
        dates.clear();
        if (startDate != null && endDate != null) {
            Calendar day = Calendar.getInstance();
            day.setTime(startDate);
            while (day.getTime().before(endDate)) {
                dates.add(day.getTime());
                day.add(Calendar.DATE, 1);
            }
        }
        calendarView.getAdapter().notifyDataSetChanged();
        b(true);
    }

    /** Scrolls the selected day into view, at once or smoothly. */
    public void b(boolean immediate) {
        // This stub only scrolls the selected day into view, wherever it lands; the library
        // scrolls the selected day to the centre of the strip.
        int position = indexOf(selectedDate);
        if (position < 0) {
            return;
        }
        if (immediate) {
            calendarView.scrollToPosition(position);
        } else {
            calendarView.smoothScrollToPosition(position);
        }
    }

    public void a(HorizontalCalendarListener listener) {
        this.listener = listener;
    }

    private int indexOf(Date date) {
        if (date == null) {
            return -1;
        }
        String key = dayKey.format(date);
        for (int i = 0; i < dates.size(); i++) {
            if (dayKey.format(dates.get(i)).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private class DateAdapter extends RecyclerView.Adapter<DateHolder> {

        @Override
        public DateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            int width = calendarView.getWidth() > 0 ? calendarView.getWidth() / daysOnScreen
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            item.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            return new DateHolder(item);
        }

        @Override
        public void onBindViewHolder(final DateHolder holder, int position) {
            Date date = dates.get(position);
            boolean selected = position == indexOf(selectedDate);
            int color = selected ? textColorSelected : textColorNormal;
            holder.dayName.setText(dayNameFormat.format(date));
            holder.dayName.setVisibility(showDayName ? View.VISIBLE : View.GONE);
            holder.dayNumber.setText(dayNumberFormat.format(date));
            holder.month.setText(monthFormat.format(date));
            holder.month.setVisibility(showMonthName ? View.VISIBLE : View.GONE);
            String value = values.get(dayKey.format(date));
            holder.value.setText(value == null ? "" : value);
            for (TextView text : new TextView[] {holder.dayName, holder.dayNumber, holder.month, holder.value}) {
                text.setTextColor(color);
            }
            holder.itemView.setBackgroundColor(selected ? selectedBackgroundColor : Color.TRANSPARENT);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clicked = holder.getAdapterPosition();
                    if (clicked == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedDate = dates.get(clicked);
                    notifyDataSetChanged();
                    calendarView.smoothScrollToPosition(clicked);
                    if (listener != null) {
                        listener.a(selectedDate, clicked);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }
    }

    private static class DateHolder extends RecyclerView.ViewHolder {
        final TextView dayName;
        final TextView dayNumber;
        final TextView month;
        final TextView value;

        DateHolder(LinearLayout item) {
            super(item);
            dayName = addText(item);
            dayNumber = addText(item);
            month = addText(item);
            value = addText(item);
        }

        private static TextView addText(LinearLayout item) {
            TextView text = new TextView(item.getContext());
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            return text;
        }
    }

    /** Builder. */
    public static class Builder {
        private final HorizontalCalendarView calendarView;
        private Date startDate;
        private Date endDate;
        private int daysOnScreen = 5;
        private String dayNameFormat = "EEE";
        private String dayNumberFormat = "dd";
        private String monthFormat = "MMM";
        private boolean showDayName = true;
        private boolean showMonthName = true;
        private int textColorNormal = Color.LTGRAY;
        private int textColorSelected = Color.WHITE;
        private int selectedBackgroundColor;
        private Date selectedDate;
        private Map<Date, String> dateValues;

        public Builder(Context context, HorizontalCalendarView calendarView) {
            this.calendarView = calendarView;
        }

        /** Start date. */
        public Builder a(Date start) {
            startDate = start;
            return this;
        }

        /** End date, not included. */
        public Builder b(Date end) {
            endDate = end;
            return this;
        }

        /** Days visible at once. */
        public Builder a(int count) {
            daysOnScreen = count;
            return this;
        }

        /** Day name pattern. */
        public Builder a(String pattern) {
            dayNameFormat = pattern;
            return this;
        }

        /** Day number pattern. */
        public Builder b(String pattern) {
            dayNumberFormat = pattern;
            return this;
        }

        /** Month pattern. */
        public Builder c(String pattern) {
            monthFormat = pattern;
            return this;
        }

        public Builder b(boolean show) {
            showDayName = show;
            return this;
        }

        public Builder c(boolean show) {
            showMonthName = show;
            return this;
        }

        /** Text colors of the other days and of the selected day. */
        public Builder a(int normal, int selected) {
            textColorNormal = normal;
            textColorSelected = selected;
            return this;
        }

        /** Background of the selected day; 0 for none. */
        public Builder b(int color) {
            selectedBackgroundColor = color;
            return this;
        }

        /** Day selected at first. */
        public Builder c(Date date) {
            selectedDate = date;
            return this;
        }

        /** Values shown under the days. */
        public Builder a(Map<Date, String> values) {
            dateValues = values;
            return this;
        }

        public HorizontalCalendar a() {
            HorizontalCalendar calendar = new HorizontalCalendar(calendarView);
            calendar.daysOnScreen = daysOnScreen;
            calendar.dayNameFormat = new SimpleDateFormat(dayNameFormat, Locale.getDefault());
            calendar.dayNumberFormat = new SimpleDateFormat(dayNumberFormat, Locale.getDefault());
            calendar.monthFormat = new SimpleDateFormat(monthFormat, Locale.getDefault());
            calendar.showDayName = showDayName;
            calendar.showMonthName = showMonthName;
            calendar.textColorNormal = textColorNormal;
            calendar.textColorSelected = textColorSelected;
            calendar.selectedBackgroundColor = selectedBackgroundColor;
            calendar.selectedDate = selectedDate;
            if (dateValues != null) {
                calendar.a(dateValues);
            }
            calendar.startDate = startDate;
            calendar.endDate = endDate;
            calendar.a();
            return calendar;
        }
    }
}
