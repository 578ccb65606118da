// Stand-in for the attendance base library's attendance-file schedule service: reads the stored schedule rows of each kind.
package kd.wtc.wtbs.business.web.file.schedule;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

/**
 * Rows of kind.getEntityNumber(): attfile (ref → file BO, id = boid), bsed, bsled (an empty bsled
 * is open; AD rows may give startdate/enddate instead; compared by day) and the kind's value field kind.getKey().
 * Loading a TZ row replaces its tz reference with the stored inte_timezone row (id, timedif).
 */
public class AttFileScheduleServiceImpl implements IAttFileScheduleSrevice {

    public static final String TIME_ZONE_ENTITY = "inte_timezone";

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Never null; files without rows are absent. */
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleEnum kind, AttFileScheduleQueryParam param) {
        Set<Long> boIds = new HashSet<>();
        if (param.getFileBoIdSet() != null) {
            boIds.addAll(param.getFileBoIdSet());
        }
        if (param.getBoId() != 0L) {
            boIds.add(param.getBoId());
        }
        return query(kind, boIds, param.getStartDate(), param.getEndDate(), Boolean.TRUE.equals(param.getLoad()));
    }

    @Override
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> attFileBoIds, AttFileScheduleEnum kind, boolean load) {
        return query(kind, attFileBoIds, null, null, load);
    }

    @Override
    public Map<Long, List<DynamicObject>> queryFileScheduleByFileBoidAndDate(List<Long> attFileBoIds, AttFileScheduleEnum kind, Date begin, Date end) {
        return query(kind, attFileBoIds, begin, end, true);
    }

    private static Map<Long, List<DynamicObject>> query(AttFileScheduleEnum kind, Collection<Long> boIds, Date begin, Date end, boolean load) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (boIds == null || boIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : MemoryStore.rows(kind.getEntityNumber())) {
            long boId = WTCDynamicObjectUtils.getBaseDataId(row, "attfile");
            if (!boIds.contains(boId) || !inEffect(row, begin, end)) {
                continue;
            }
            DynamicObject copy = row.copy();
            if (load && kind == AttFileScheduleEnum.TZ) {
                DynamicObject zone = MemoryStore.find(TIME_ZONE_ENTITY, WTCDynamicObjectUtils.getBaseDataId(row, kind.getKey()));
                if (zone != null) {
                    copy.set(kind.getKey(), zone.copy());
                }
            }
            result.computeIfAbsent(boId, k -> new ArrayList<>(4)).add(copy);
        }
        result.values().forEach(list -> list.sort(Comparator.comparing(row -> {
            Date start = start(row);
            return start == null ? new Date(0L) : start;
        })));
        return result;
    }

    private static boolean inEffect(DynamicObject row, Date begin, Date end) {
        Date start = start(row);
        Date stop = DynamicObject.toDate(row.get("bsled"));
        if (stop == null) {
            stop = DynamicObject.toDate(row.get("enddate"));
        }
        return (end == null || start == null || !day(start).isAfter(day(end))) && (begin == null || stop == null || !day(stop).isBefore(day(begin)));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date start(DynamicObject row) {
        Date start = DynamicObject.toDate(row.get("bsed"));
        return start == null ? DynamicObject.toDate(row.get("startdate")) : start;
    }
}
