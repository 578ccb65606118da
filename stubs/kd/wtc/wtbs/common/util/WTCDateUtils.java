// Stand-in for the attendance base library's date utility: parsing, formatting and day arithmetic in the system zone.
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WTCDateUtils {

    /** Parses like SimpleDateFormat.parse (trailing text ignored); null when the text does not parse. */
    public static Date str2Date(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return parseDate(text, pattern);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date date2date(Date date, String pattern) {
        return date == null ? null : str2Date(date2Str(date, pattern), pattern);
    }

    public static LocalDate toLocalDate(Date date) {
        return toLocalDate(date, ZoneId.systemDefault());
    }

    public static LocalDate toLocalDate(Date date, ZoneId zoneId) {
        return date == null ? null : date.toInstant().atZone(zoneId).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date toDate(LocalDate localDate) {
        return toDate(localDate, ZoneId.systemDefault());
    }

    public static Date toDate(LocalDate localDate, ZoneId zoneId) {
        return localDate == null ? null : Date.from(localDate.atStartOfDay(zoneId).toInstant());
    }

    public static Date toDate(LocalDateTime localDateTime) {
        return localDateTime == null ? null : Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getCustomDate(Date date, int days) {
        return addDays(date, days);
    }

    public static Date getBeforeDate(Date date) {
        return addDays(date, -1);
    }

    public static Date getNextDate(Date date) {
        return addDays(date, 1);
    }

    public static Date getZeroDate(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    public static Date getDayStart(Date date) {
        return getZeroDate(date);
    }

    /** The day's last moment, 23:59:59.999. */
    public static Date getDayLastDate(Date date) {
        return date == null ? null : new Date(toDate(toLocalDate(date).plusDays(1)).getTime() - 1);
    }

    public static Date getBeginDayOfYesterday() {
        return toDate(LocalDate.now().minusDays(1));
    }

    public static Date getEndDayOfYesterday() {
        return getDayLastDate(getBeginDayOfYesterday());
    }

    /** Every calendar day from start to end, both included, at midnight. */
    public static List<Date> getDays(Date start, Date end) {
        List<Date> days = new ArrayList<>();
        if (start == null || end == null) {
            return days;
        }
        LocalDate endDay = toLocalDate(end);
        for (LocalDate day = toLocalDate(start); !day.isAfter(endDay); day = day.plusDays(1)) {
            days.add(toDate(day));
        }
        return days;
    }

    public static Date getMinDate(Date... dates) {
        Date min = null;
        if (dates != null) {
            for (Date date : dates) {
                if (date != null && (min == null || date.before(min))) {
                    min = date;
                }
            }
        }
        return min;
    }

    public static Date getMaxDate(Date... dates) {
        Date max = null;
        if (dates != null) {
            for (Date date : dates) {
                if (date != null && (max == null || date.after(max))) {
                    max = date;
                }
            }
        }
        return max;
    }

    public static Date cutDateSecondAndMillisecond(Date date) {
        return date == null ? null : new Date(date.getTime() - Math.floorMod(date.getTime(), 60_000L));
    }

    public static boolean betweenDate(LocalDateTime time, LocalDateTime start, LocalDateTime end) {
        return time != null && start != null && end != null && !time.isBefore(start) && !time.isAfter(end);
    }

    public static int calcDuringSecond(LocalDateTime from, LocalDateTime to) {
        return (int) Duration.between(from, to).getSeconds();
    }

    public static int getNowMonth(Date date) {
        return toLocalDate(date).getMonthValue();
    }
}
