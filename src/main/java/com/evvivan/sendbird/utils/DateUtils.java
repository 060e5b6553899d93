package com.evvivan.sendbird.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date utility methods for convenience.
 */
public class DateUtils {

    /**
     * private constructor defined deliberately so that no one  can create instances of this class.
     */
    private DateUtils() {

    }

    /**
     * Formats month and day for the specified time.
     *
     * @param timeInMillis time in millis.
     * @return Formatted date string.
     */
    public static String formatMonthDay(final long timeInMillis) {
        // A new formatter is made per call, so none is shared between threads; SimpleDateFormat
        // keeps mutable state. The result is the full month name in the default locale, as in
        // "March 05".
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        return format.format(timeInMillis);
    }

    /**
     * Determines if two times fall on the same day. This checks for year, month and day, but not the time.
     *
     * @param timeInMillis1 time in millis.
     * @param timeInMillis2 time in millis.
     * @return true if both times are on the same day; false otherwise.
     */
    public static boolean isSameDay(final long timeInMillis1, final long timeInMillis2) {
        // Compares calendar dates in the default time zone, so 23:59 and 00:01 the next day count
        // as different days.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return format.format(timeInMillis1).equals(format.format(timeInMillis2));
    }

    /**
     * Determines if the date is current date. This checks for year, month and day, but not the time.
     *
     * @param timeInMillis time in millis.
     * @return true if the time is on the current day; false otherwise.
     */
    public static boolean isToday(final long timeInMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Same rule, compared against the current time.
        return format.format(timeInMillis).equals(format.format(System.currentTimeMillis()));
    }

    /**
     * The start of the day (00:00 in the date's zone) of the given date.
     */
    public static org.joda.time.DateTime getStartOfTheDay(final org.joda.time.DateTime dateTime) {
        return dateTime.withTimeAtStartOfDay();
    }
}
