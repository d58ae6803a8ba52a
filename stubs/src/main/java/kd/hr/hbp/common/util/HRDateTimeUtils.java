// Stand-in for the HR base platform's date helpers (day-granular comparisons, yyyy-MM-dd parsing).
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /** true when a's calendar day is before b's */
    public static boolean dayBefore(Date a, Date b) {
        return day(a).compareTo(day(b)) < 0;
    }

    /** true when a's calendar day is after b's */
    public static boolean dayAfter(Date a, Date b) {
        return day(a).compareTo(day(b)) > 0;
    }

    /** the start of date's day */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** today, at the start of the day */
    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    public static int getYear(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(java.util.Calendar.YEAR);
    }

    /** the month of the date, 1 to 12 */
    public static int getMonth(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(java.util.Calendar.MONTH) + 1;
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(text);
    }
}
