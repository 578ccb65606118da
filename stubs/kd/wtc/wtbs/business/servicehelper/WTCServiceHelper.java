// Stand-in for the attendance base library's remote-service gateway: answers the overtime bounds the matching reads from the store.
package kd.wtc.wtbs.business.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;

public class WTCServiceHelper {

    private static final Log LOG = LogFactory.getLog(WTCServiceHelper.class);

    /**
     * Overtime bounds per person and duty date: attperson (ref), dutydate (Date), starttime,
     * endtime (Date, local time). Several rows of one day widen the bounds.
     */
    public static final String OT_DUTY_TIME_ENTITY = "wtom_otdutytime";

    private WTCServiceHelper() {
    }

    /**
     * Only IOverTimeApplyBillService.queryDutyDateMaxAndMinTime gets an answer in this stub, and
     * that answer is built from the wtom_otdutytime rows in the store. Any other service or method
     * is logged and gives null, whereas the library passes each call on to the named service.
     */
    public static Object invokeWtcWtomBizService(String serviceName, String methodName, Object... args) {
        if ("IOverTimeApplyBillService".equals(serviceName) && "queryDutyDateMaxAndMinTime".equals(methodName)) {
            return queryDutyDateMaxAndMinTime((Collection<?>) args[0], (Date) args[1], (Date) args[2]);
        }
        LOG.warn("WTCServiceHelper, unknown service {}.{}", serviceName, methodName);
        return null;
    }

    private static Map<Long, Map<Date, OtDutyDateStartEndTime>> queryDutyDateMaxAndMinTime(Collection<?> personIds, Date start, Date end) {
        Map<Long, Map<Date, OtDutyDateStartEndTime>> result = new HashMap<>(16);
        if (personIds == null || personIds.isEmpty()) {
            return result;
        }
        LocalDate from = start == null ? null : toLocalDate(start);
        LocalDate to = end == null ? null : toLocalDate(end);
        for (DynamicObject row : MemoryStore.rows(OT_DUTY_TIME_ENTITY)) {
            long personId = WTCDynamicObjectUtils.getBaseDataId(row, "attperson");
            Date dutyDate = row.getDate("dutydate");
            if (!personIds.contains(personId) || dutyDate == null) {
                continue;
            }
            LocalDate day = toLocalDate(dutyDate);
            if (from != null && day.isBefore(from) || to != null && day.isAfter(to)) {
                continue;
            }
            Date key = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
            Map<Date, OtDutyDateStartEndTime> dayMap = result.computeIfAbsent(personId, k -> new HashMap<>(8));
            OtDutyDateStartEndTime old = dayMap.get(key);
            Date startTime = row.getDate("starttime");
            Date endTime = row.getDate("endtime");
            if (old != null) {
                startTime = min(old.getStartTime(), startTime);
                endTime = max(old.getEndTime(), endTime);
            }
            OtDutyDateStartEndTime bounds = new OtDutyDateStartEndTime();
            bounds.setStartTime(startTime);
            bounds.setEndTime(endTime);
            dayMap.put(key, bounds);
        }
        return result;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date min(Date a, Date b) {
        return a == null ? b : b == null || a.before(b) ? a : b;
    }

    private static Date max(Date a, Date b) {
        return a == null ? b : b == null || a.after(b) ? a : b;
    }
}
