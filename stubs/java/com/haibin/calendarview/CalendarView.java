/*
 * Stand-in for com.haibin.calendarview, which no registry this build reaches serves: shows one
 * month through a MonthView subclass, marks the days of the scheme map, keeps the selected day
 * and tells the listener when it changes. Selecting a day of another month shows that month.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        /**
         * This stub never calls onCalendarOutOfRange and has no date range, so any day can be
         * selected. The library calls it when a day outside its set range is clicked.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private MonthView monthView;
    private Calendar selected;
    private int year;
    private int month;
    private final Map<String, Calendar> schemeDate = new HashMap<>();
    private OnCalendarSelectListener listener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        year = now.get(java.util.Calendar.YEAR);
        month = now.get(java.util.Calendar.MONTH) + 1;
        scrollToCalendar(year, month, now.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * The class needs a constructor taking a Context.
     */
    public void setMonthView(Class<?> cls) {
        try {
            MonthView view = (MonthView) cls.getConstructor(Context.class).newInstance(getContext());
            view.mCalendarView = this;
            if (monthView != null) {
                removeView(monthView);
            }
            monthView = view;
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            view.setup(year, month);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    /**
     * Shows year/month (month 1-12) and selects its day.
     */
    public void scrollToCalendar(int year, int month, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        Calendar calendar = new Calendar();
        calendar.setYear(c.get(java.util.Calendar.YEAR));
        calendar.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        calendar.setWeek(c.get(java.util.Calendar.DAY_OF_WEEK) - 1);
        select(calendar, false);
    }

    void select(Calendar calendar, boolean isClick) {
        selected = calendar;
        if (calendar.getYear() != year || calendar.getMonth() != month) {
            year = calendar.getYear();
            month = calendar.getMonth();
            if (monthView != null) {
                monthView.setup(year, month);
            }
        }
        if (monthView != null) {
            monthView.invalidate();
        }
        if (listener != null) {
            listener.onCalendarSelect(calendar, isClick);
        }
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        this.listener = listener;
        if (listener != null && selected != null) {
            listener.onCalendarSelect(selected, false);
        }
    }

    /**
     * Days to mark, keyed by Calendar.toString().
     */
    public void setSchemeDate(Map<String, Calendar> mSchemeDates) {
        schemeDate.clear();
        if (mSchemeDates != null) {
            schemeDate.putAll(mSchemeDates);
        }
        if (monthView != null) {
            monthView.invalidate();
        }
    }

    Map<String, Calendar> getSchemeDate() {
        return schemeDate;
    }
}
