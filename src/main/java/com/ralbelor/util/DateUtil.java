/*
 * Converts between strings and Dates with SimpleDateFormat in the English locale, builds dates
 * from parts, and shifts or compares dates by day. stringToDate and dateFromLocalDate parse in
 * UTC, the string-based getDate parses in a given zone, and the rest use the device zone.
 * Formatting and day comparisons also use the device zone.
 */
package com.ralbelor.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_TIME_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static Date stringToDate(String dateTime, String format) {
        // Empty input and the literal text "null", in any case, both give null without parsing.
        if (dateTime == null || dateTime.isEmpty() || dateTime.equalsIgnoreCase("null"))
            return null;
        Date date = null;
        // A pattern with a time part is swapped for the date-only one when the input has no 'T'. A
        // bare date then parses as UTC midnight instead of failing.
        if (format.contains("T") && !dateTime.contains("T"))
            format = DATE_FORMAT;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            // A parse failure prints the trace and returns null.
            e.printStackTrace();
        }
        return date;
    }

    public static Date stringToDateWithoutTimeZone(String dateTime, String format) {
        Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            // Parses in the device's default zone, and a bad string gives null.
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String dateToString(Date time, String format) {
        if (time == null) return "";
        // Formats in the device zone, so a UTC-midnight Date from stringToDate prints as the
        // previous day in zones west of UTC.
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        String formattedDate;
        try {
            formattedDate = dateFormat.format(time);
        } catch (Exception e) {
            formattedDate = null;
        }

        return formattedDate;
    }

    public static Date getDate(int year, int month, int day) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // month is zero-based as in Calendar, so 0 is January. The time fields below are zeroed,
        // giving local midnight.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        return cal.getTime();
    }

    public static Date getDate(String strDate, String strTime, String timezone) {
        return getDate(strDate, strTime, timezone, "yyyy-MM-dd HH:mm");
    }

    public static Date getDate(String strDate, String strTime, String timezone, String pattern) {
        Date date = null;
        // Date and time are joined with one space to match the default "yyyy-MM-dd HH:mm" pattern.
        // An unknown zone id falls back to GMT.
        String dateTime = String.format("%s %s", strDate, strTime);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        try {
            date = sdf.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unlike stringToDate, a failed parse returns the epoch, not null.
            date = new Date(0);
        }
        return date;
    }

	public static Date dateFromLocalDate(LocalDate localDate) {
		// The LocalDate goes through "dd/MM/yyyy" text. That pattern has no 'T', so it is kept,
		// and the result is UTC midnight of that day.
		String dateStr = localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		return stringToDate(dateStr, "dd/MM/yyyy");
	}

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(date1);
        calendar2.setTime(date2);
        // Day of year and year are read in the device zone, so two instants count as the same day
        // only in local time.
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static Date getPreviousDate(int numDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Moves from the current instant and keeps the time of day. A negative numDay goes the
        // other way.
        cal.add(Calendar.DAY_OF_MONTH, -numDay);
        Date previousDate = cal.getTime();
        return previousDate;
    }

    public static Date getNextDate(int numDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, numDay);
        Date nextDate = cal.getTime();
        return nextDate;
    }

    public static String convertFormat(String dateTime, String inputFormat, String openFormat) {
        try {
            SimpleDateFormat inpuDateFormat = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
            Date date = inpuDateFormat.parse(dateTime);
            SimpleDateFormat outDateFormat = new SimpleDateFormat(openFormat, Locale.ENGLISH);
            return outDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the input string is returned unchanged.
        return dateTime;
    }

}
