// Stand-in for the attendance base library's display formatting of dates (system time zone, user date format).
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WTCInteDateUtil {

    /** The user's date format is the platform default here: yyyy-MM-dd. */
    private static final String USER_DATE_FORMAT = "yyyy-MM-dd";

    public static String formatDateBySysTzAndUserFmt(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(USER_DATE_FORMAT);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }
}
