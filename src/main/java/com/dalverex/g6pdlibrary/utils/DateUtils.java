/*
 * Date helpers that shift a Date by minutes, compare calendar days and build SimpleDateFormat
 * instances in the default time zone. They also parse a date-time string into a Calendar and count
 * calendar days between two dates. Each formatter method returns a new instance, so callers never
 * share one. transferStringToCalendar depends on the yyyy-MM-dd HH:mm:ss pattern, and daysBetween
 * depends on getDatePart to drop the time of day.
 */
package com.dalverex.g6pdlibrary.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();

    public static Date addMinutesToDate(int minutes, Date beforeTime) {
        final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs
        long curTimeInMs = beforeTime.getTime();
        // The multiplication is done in long because ONE_MINUTE_IN_MILLIS is long, so large minute
        // counts do not overflow int. For example, 90 adds 5,400,000 ms, and a negative count
        // moves the time backward.
        Date afterAddingMins = new Date(curTimeInMs
                + (minutes * ONE_MINUTE_IN_MILLIS));
        // LogUtils.debug has an empty body, so this call has no effect.
        LogUtils.debug(TAG, afterAddingMins.toString());
        return afterAddingMins;
    }

    /**
     * The time of day is ignored. The YEAR check makes the same day-of-year in two different years
     * return false.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);

    }

    /**
     * This method create simple date format
     *
     * @return simple date format
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getSimpleDateFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd(EEE) HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat;
    }

    /**
     * This method create simple date format
     *
     * @return simple date format
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getSimpleDateFormatWithoutTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd(EEE)");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat;
    }

    /**
     * This method create simple date format
     *
     * @return simple date format
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getSimpleDateFormatWithTime() {
        SimpleDateFormat simpleDateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatWithTime.setTimeZone(TimeZone.getDefault());
        return simpleDateFormatWithTime;
    }

    /**
     * This method create simple date format with accuracy mille second
     *
     * @return simple date format
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getAccuracySimpleDateFormat() {
        // A colon, not a dot, comes before SSS, so milliseconds appear as a fourth colon-separated
        // field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat;
    }

    public static Calendar transferStringToCalendar(String strDate) {
        Calendar calendar = Calendar.getInstance();
        try {
            // On a ParseException the calendar keeps the current time from getInstance, so callers
            // cannot tell a failed parse from the present moment.
            calendar.setTime(DateUtils.getSimpleDateFormatWithTime().parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public static long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        // Both dates are truncated to midnight first, so a start at 23:00 and an end at 01:00 the
        // next day give one step and a result of 1. A start on or after the end returns 0, never a
        // negative number.
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Uses the default time zone, so which day a Date falls on depends on the device's zone.
     */
    private static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
