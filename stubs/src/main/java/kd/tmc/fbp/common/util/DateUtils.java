// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: date helpers. "Cur" members use
// today; first/last-day members give the date at 00:00; getNext/getLast add or subtract keeping the time.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Days from a to b counting both ends: equal dates give 1. */
    public static int getDiffDays(Date a, Date b) {
        return (int) (epochDay(b) - epochDay(a)) + 1;
    }

    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DATE, n);
    }

    public static Date getNextMonth(Date date, int n) {
        return add(date, Calendar.MONTH, n);
    }

    public static Date getLastMonth(Date date, int n) {
        return add(date, Calendar.MONTH, -n);
    }

    public static Date getNextYear(Date date, int n) {
        return add(date, Calendar.YEAR, n);
    }

    public static Date getLastYear(Date date, int n) {
        return add(date, Calendar.YEAR, -n);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = calendar(truncate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    public static Date getFirstYearDate(Date date) {
        Calendar c = calendar(truncate(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    public static Date getFirstDayOfCurYear() {
        return getFirstYearDate(new Date());
    }

    /** 31 December of the date's year, 00:00. */
    public static Date getLastYearDate(Date date) {
        Calendar c = calendar(truncate(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    private static long epochDay(Date d) {
        return java.time.Instant.ofEpochMilli(d.getTime()).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    private static Date add(Date date, int field, int n) {
        Calendar c = calendar(date);
        c.add(field, n);
        return c.getTime();
    }

    private static Date truncate(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
