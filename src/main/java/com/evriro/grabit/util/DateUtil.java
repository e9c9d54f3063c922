/*
 * Static date helpers that format in the default time zone.
 */
package com.evriro.grabit.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * 时间戳转 yyyyMMddHHmmss，例如 20210906112019
     */
    public static String timeStamp2DateDetail(long timeStamp) {
        return format(new Date(timeStamp), "yyyyMMddHHmmss");
    }

    /**
     * The date min minutes before now.
     */
    public static Date getTimeGapMin(int min) {
        Calendar calendar = Calendar.getInstance();
        // For example, min 30 at 12:00 gives 11:30; a negative min gives a time in the future.
        calendar.add(Calendar.MINUTE, -min);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }
}
