/*
 * Date windows of the supplementary-sign limits: the attendance periods of persons, looked up in
 * one batch for the dates being checked, and the fixed scopes (e.g. the natural month) around a
 * date. Periods are the rows of the person attendance-period entity covering the dates.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.enums.TimeRangeEnum;

public class LimitationRangeService {

    private static final Log LOG = LogFactory.getLog(LimitationRangeService.class);

    /**
     * 人员考勤期间：attperson, startdate, enddate
     */
    private static final String PER_ATT_PERIOD_ENTITY = "wtp_perattperiod";

    private LimitationRangeService() {
    }

    /**
     * 批量查询人员在各日期所在的考勤期间
     *
     * @param personDates 人员id -> 需要确定期间的日期
     */
    public static PeriodBillCheckResult getPerAttPeriods(Map<Long, List<LocalDate>> personDates) {
        // An empty result, with no periods set, is returned when no dates are given.
        PeriodBillCheckResult result = new PeriodBillCheckResult();
        LocalDate min = null;
        LocalDate max = null;
        for (List<LocalDate> dates : personDates.values()) {
            for (LocalDate date : dates) {
                // One range spanning all persons' dates is found first, so a single query serves
                // every person.
                min = min == null || date.isBefore(min) ? date : min;
                max = max == null || date.isAfter(max) ? date : max;
            }
        }
        if (min == null) {
            return result;
        }
        // 期间可以延伸到今天（时间业务点按补卡日期到当前日期取期间）
        LocalDate today = LocalDate.now();
        // E.g. dates from the 3rd to the 10th of a past month make the query cover the 3rd through
        // today.
        max = max.isBefore(today) ? today : max;
        QFilter filter = new QFilter("attperson", "in", personDates.keySet());
        filter.and("startdate", "<=", WTCDateUtils.toDate(max));
        // A period is fetched when it overlaps [min, max]: it starts on or before max and ends on
        // or after min.
        filter.and("enddate", ">=", WTCDateUtils.toDate(min));
        DynamicObject[] rows = new HRBaseServiceHelper(PER_ATT_PERIOD_ENTITY)
                .queryOriginalArray("attperson,startdate,enddate", new QFilter[]{filter});
        Map<Long, List<Tuples.Tuple2<LocalDate, LocalDate>>> personPeriods = new HashMap<>(personDates.size());
        for (DynamicObject row : rows) {
            // Rows are grouped by person; persons with no period get no key in the map.
            personPeriods.computeIfAbsent(row.getLong("attperson"), k -> new ArrayList<>(4)).add(
                    new Tuples.Tuple2<>(WTCDateUtils.toLocalDate(row.getDate("startdate")), WTCDateUtils.toLocalDate(row.getDate("enddate"))));
        }
        // Each person's periods are ordered by start date, so they can be scanned in time order.
        personPeriods.values().forEach(periods -> periods.sort(Comparator.comparing(period -> period.item1)));
        result.setPersonPeriods(personPeriods);
        LOG.info("LimitationRangeService.getPerAttPeriods persons:{} found:{}", personDates.size(), personPeriods.size());
        return result;
    }

    /**
     * 固定范围（如自然月）在日期处的起止日期，均为零点；考勤期间与自定义由调用方处理
     */
    public static Tuple<Date, Date> getTimeScope(String timeRangeCode, Date date) {
        // date must not be null, and both returned days are at midnight.
        Date day = WTCDateUtils.getZeroDate(date);
        // Any code other than the month, including an unknown one, yields the single day as both
        // ends.
        if (TimeRangeEnum.of(timeRangeCode) != TimeRangeEnum.MONTH) {
            LOG.warn("LimitationRangeService.getTimeScope unsupported scope:{}, use the day itself", timeRangeCode);
            return new Tuple<>(day, day);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Because the day is already at midnight, the first of the month is at midnight too, in
        // the default time zone.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date begin = calendar.getTime();
        // getActualMaximum follows the month length, e.g. the 29th for February in a leap year or
        // the 30th for a 30-day month; the end is midnight of that day, not its last moment.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Tuple<>(begin, calendar.getTime());
    }
}
