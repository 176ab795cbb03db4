// Stand-in for the date picker of AOSP's datetimepicker library (com.android.datetimepicker), which
// no registry serves with the names the code uses. A DialogFragment that shows the framework's
// DatePickerDialog within the year range and latest date given, and reports the picked date to its
// listener (month zero-based, as in Calendar).
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener onDateSetListener;
    private int year;
    private int month;
    private int day;
    private int minYear = 1900;
    private int maxYear = 2100;
    private Calendar maxDate;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = create(year, monthOfYear, dayOfMonth);
        dialog.onDateSetListener = listener;
        return dialog;
    }

    private static DatePickerDialog create(int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /**
     * No check is made here, unlike the AOSP dialog, which throws IllegalArgumentException when
     * endYear is not greater than startYear.
     */
    public void setYearRange(int startYear, int endYear) {
        minYear = startYear;
        maxYear = endYear;
    }

    /** The latest date that can be picked. */
    public void b(Calendar latest) {
        maxDate = (Calendar) latest.clone();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker picker = dialog.getDatePicker();
        Calendar min = Calendar.getInstance();
        min.set(minYear, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar max = Calendar.getInstance();
        max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        if (maxDate != null && maxDate.before(max)) {
            max = maxDate;
        }
        picker.setMinDate(min.getTimeInMillis());
        picker.setMaxDate(max.getTimeInMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(this, year, monthOfYear, dayOfMonth);
        }
    }
}
