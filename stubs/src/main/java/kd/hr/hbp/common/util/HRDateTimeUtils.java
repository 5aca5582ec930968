/*
 * Stand-in for the HR platform's date helpers.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date getNowDate() {
        return new Date();
    }

    /** Whether the first date's calendar day is after the second's. */
    public static boolean dayAfter(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(first).compareTo(day.format(second)) > 0;
    }
}
