// Stand-in for the attendance base library's attendance-person service: reads attendance persons from the store.
package kd.wtc.wtbs.business.web.attendperson;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AttendPersonServiceImpl {

    /** Attendance persons: id, name, number, user (ref/Long → user id), hirestartdate, lastworkdate (Date). */
    public static final String ATTEND_PERSON_ENTITY = "wtp_attendperson";

    private static final AttendPersonServiceImpl INSTANCE = new AttendPersonServiceImpl();

    public static AttendPersonServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Copies of the persons with these ids that also match the filter (null = no filter); never null. */
    public DynamicObject[] batchQueryAttendPersonByPersonIds(Set<Long> attPersonIds, QFilter extraFilter) {
        if (attPersonIds == null || attPersonIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return MemoryStore.rows(ATTEND_PERSON_ENTITY).stream()
                .filter(row -> attPersonIds.contains(row.getLong("id")))
                .filter(row -> extraFilter == null || extraFilter.test(row))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }
}
