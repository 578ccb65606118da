// Stand-in for the attendance base library's duty-shift response: the duty shifts of files per day and the shifts they use.
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DutyShiftResponse {

    /** File boid to day to duty shift. */
    private final Map<Long, Map<LocalDate, DutyShift>> dutyShiftMap = new HashMap<>();
    /** Shift id to shift with its details; null when no shift could be resolved. */
    private Map<Long, Shift> shiftDetailMap;

    public void addDutyShift(DutyShift dutyShift) {
        dutyShiftMap.computeIfAbsent(dutyShift.getAttFileBoId(), k -> new HashMap<>())
                .put(WTCDateUtils.toLocalDate(dutyShift.getDate()), dutyShift);
    }

    public Optional<DutyShift> getDutyShift(Long attFileBoId, Date date) {
        Map<LocalDate, DutyShift> days = dutyShiftMap.get(attFileBoId);
        if (days == null || date == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(days.get(WTCDateUtils.toLocalDate(date)));
    }

    /** The shift scheduled for the file on the day; empty when the person has no schedule that day. */
    public Optional<Shift> getCurrShiftHis(Long attFileBoId, Date date) {
        if (shiftDetailMap == null) {
            return Optional.empty();
        }
        return getDutyShift(attFileBoId, date).map(dutyShift -> shiftDetailMap.get(dutyShift.getShiftId()));
    }

    public Map<Long, Shift> getShiftDetailMap() {
        return shiftDetailMap;
    }

    public void setShiftDetailMap(Map<Long, Shift> shiftDetailMap) {
        this.shiftDetailMap = shiftDetailMap;
    }
}
