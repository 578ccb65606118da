// Stand-in for the attendance base library's attendance-file query helper: current versions by boid and the validity-window filter.
package kd.wtc.wtbs.business.web.file;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttFileQueryHelper {

    private AttFileQueryHelper() {
    }

    /** The current version of each file boid (full rows; the properties are a subset of them). */
    public static List<DynamicObject> queryAttFileByIds(String properties, List<Long> attFileBoIds) {
        List<DynamicObject> result = new ArrayList<>();
        if (attFileBoIds == null) {
            return result;
        }
        for (Long boId : new LinkedHashSet<>(attFileBoIds)) {
            DynamicObject version = boId == null ? null : AttFileQueryServiceImpl.currentVersion(boId);
            if (version != null) {
                result.add(version.copy());
            }
        }
        return result;
    }

    /**
     * Keeps history versions whose bsed..bsled overlaps the days of begin..end; a null begin or end
     * is open. With includeOpen an empty bsled counts as open-ended (an empty bsed always does).
     */
    public static QFilter getDateQFilter(Date begin, Date end, boolean includeOpen) {
        ZoneId zone = ZoneId.systemDefault();
        QFilter bsled = begin == null ? new QFilter(null, null, null)
                : new QFilter("bsled", ">=", Date.from(begin.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()));
        if (includeOpen) {
            bsled.or(new QFilter("bsled", "is null", null));
        }
        QFilter bsed = end == null ? new QFilter(null, null, null)
                : new QFilter("bsed", "<", Date.from(end.toInstant().atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()));
        return bsed.or(new QFilter("bsed", "is null", null)).and(bsled);
    }
}
