// Stand-in for the attendance base library's roster evaluation: duty shifts and work days answered from the stored roster and shifts.
package kd.wtc.wtbs.business.web.evaluation;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.evaluation.DateTypeModel;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.RosterRepairAndAdvance;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;

/**
 * Roster rows (wts_roster): attfile (ref → file BO, id = boid), rosterdate (Date), shift (ref →
 * wtbd_shift), datetype (ref). Shift rows (wtbd_shift): id (or boid with bsed/bsled versions),
 * name, isoff, offnonplan (Boolean), onecardtype, takecardrule (ref → take-card rule BO),
 * optional lastrefendday/lastshiftenddate, and the details
 * in entryentity: outworktype ("S" work, "B" break), refstartday, shiftstartdate, refendday,
 * shiftenddate (reference-day code + seconds), isworktimestart, isworktimeend, shiftperiod (ref).
 */
public class EvaluationServiceHelper {

    public static final String ROSTER_ENTITY = "wts_roster";
    public static final String SHIFT_ENTITY = "wtbd_shift";

    private EvaluationServiceHelper() {
    }

    /**
     * The duty shifts of each file boid from start to end (days). The shift map stays null when no
     * shift is found.
     */
    public static DutyShiftResponse getDutyShiftsByAttFileBoId(List<Long> attFileBoIds, Date start, Date end) {
        DutyShiftResponse response = new DutyShiftResponse();
        if (attFileBoIds == null || attFileBoIds.isEmpty() || start == null || end == null) {
            return response;
        }
        LocalDate from = day(start);
        LocalDate to = day(end);
        Map<Long, Shift> shifts = new HashMap<>(16);
        for (Long id : new LinkedHashSet<>(attFileBoIds)) {
            if (id == null) {
                continue;
            }
            for (DynamicObject roster : MemoryStore.rows(ROSTER_ENTITY)) {
                Date rosterDate = DynamicObject.toDate(roster.get("rosterdate"));
                if (rosterDate == null || WTCDynamicObjectUtils.getBaseDataId(roster, "attfile") != id
                        || day(rosterDate).isBefore(from) || day(rosterDate).isAfter(to)) {
                    continue;
                }
                long shiftId = WTCDynamicObjectUtils.getBaseDataId(roster, "shift");
                DutyShift dutyShift = new DutyShift();
                dutyShift.setAttFileBoId(id);
                dutyShift.setDate(toDate(day(rosterDate)));
                dutyShift.setShiftId(shiftId);
                DateTypeModel dateType = new DateTypeModel();
                dateType.setId(WTCDynamicObjectUtils.getBaseDataId(roster, "datetype"));
                dutyShift.setDateTypeModel(dateType);
                response.addDutyShift(dutyShift);
                if (shiftId != 0L && !shifts.containsKey(shiftId)) {
                    DynamicObject shiftRow = shiftRow(shiftId, rosterDate);
                    if (shiftRow != null) {
                        shifts.put(shiftId, toShift(shiftId, shiftRow));
                    }
                }
            }
        }
        if (!shifts.isEmpty()) {
            response.setShiftDetailMap(shifts);
        }
        return response;
    }

    /**
     * Counts the work days (rostered, not a rest shift) of each file from the compare date to now,
     * and sets latestDate to the needRepairDays-th work day counted back from now.
     */
    public static Set<RosterRepairAndAdvance> getWorkDays(Set<RosterRepairAndAdvance> requests) {
        Set<RosterRepairAndAdvance> result = new HashSet<>(requests == null ? 0 : requests.size());
        if (requests == null) {
            return result;
        }
        for (RosterRepairAndAdvance request : requests) {
            Date now = request.getNow() == null ? new Date() : request.getNow();
            Date compareDate = request.getCompareDate() == null ? now : request.getCompareDate();
            int need = request.getNeedRepairDays() == null ? 0 : request.getNeedRepairDays();
            DutyShiftResponse duty = getDutyShiftsByAttFileBoId(Collections.singletonList(request.getAttFileBoId()), compareDate, now);
            int workDays = 0;
            Date latest = null;
            for (LocalDate d = day(now); !d.isBefore(day(compareDate)); d = d.minusDays(1)) {
                Date date = toDate(d);
                boolean work = duty.getCurrShiftHis(request.getAttFileBoId(), date).map(shift -> !shift.isOff()).orElse(false);
                if (work) {
                    workDays++;
                    if (workDays == need) {
                        latest = date;
                    }
                }
            }
            request.setWorkDays(workDays);
            request.setLatestDate(latest == null ? toDate(day(compareDate)) : latest);
            result.add(request);
        }
        return result;
    }

    /** The shift row with that id, else the version of that shift boid valid on the date. */
    private static DynamicObject shiftRow(long shiftId, Date date) {
        DynamicObject row = MemoryStore.find(SHIFT_ENTITY, shiftId);
        if (row != null) {
            return row;
        }
        LocalDate d = day(date);
        return MemoryStore.rows(SHIFT_ENTITY).stream().filter(r -> r.getLong("boid") == shiftId).filter(r -> {
            Date bsed = DynamicObject.toDate(r.get("bsed"));
            Date bsled = DynamicObject.toDate(r.get("bsled"));
            return (bsed == null || !day(bsed).isAfter(d)) && (bsled == null || !day(bsled).isBefore(d));
        }).findFirst().orElse(null);
    }

    private static Shift toShift(long shiftId, DynamicObject row) {
        Shift shift = new Shift();
        shift.setId(shiftId);
        shift.setName(row.getString("name"));
        shift.setOff(row.getBoolean("isoff"));
        shift.setOffNonPlan(row.getBoolean("offnonplan"));
        shift.setOneCardType(row.getString("onecardtype"));
        // Never null: the matching reads the rule id directly; 0 means no rule.
        TakeCardRule rule = new TakeCardRule();
        rule.setId(WTCDynamicObjectUtils.getBaseDataId(row, "takecardrule"));
        shift.setTakeCardRule(rule);
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        List<ShiftDetail> details = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            ShiftDetail detail = new ShiftDetail();
            detail.setOutWorkType(entry.getString("outworktype"));
            detail.setRefStartDay(entry.getString("refstartday"));
            detail.setShiftStartDate(entry.getInt("shiftstartdate"));
            detail.setRefEndDay(entry.getString("refendday"));
            detail.setShiftEndDate(entry.getInt("shiftenddate"));
            // Without the flags a work segment needs a sign-on after a break or at the start,
            // and a sign-off before a break or at the end.
            detail.setWorkTimeStart(entry.hasPath("isworktimestart") ? entry.getBoolean("isworktimestart")
                    : !isBreak(entry) && (i == 0 || isBreak(entries.get(i - 1))));
            detail.setWorkTimeEnd(entry.hasPath("isworktimeend") ? entry.getBoolean("isworktimeend")
                    : !isBreak(entry) && (i == entries.size() - 1 || isBreak(entries.get(i + 1))));
            long periodId = WTCDynamicObjectUtils.getBaseDataId(entry, "shiftperiod");
            detail.setShiftPeriodId(periodId == 0L ? entry.getLong("id") : periodId);
            details.add(detail);
        }
        shift.setShiftDetailList(details);
        if (!details.isEmpty()) {
            ShiftDetail last = details.get(details.size() - 1);
            shift.setLastRefEndDay(row.hasPath("lastrefendday") ? row.getString("lastrefendday") : last.getRefEndDay());
            shift.setLastShiftEndDate(row.hasPath("lastshiftenddate") ? row.getInt("lastshiftenddate") : last.getShiftEndDate());
        }
        return shift;
    }

    private static boolean isBreak(DynamicObject entry) {
        return "B".equals(entry.getString("outworktype"));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
