// Stand-in for the attendance base library's bill attendance-file service: work experience and attendance periods of bill files.
package kd.wtc.wtbs.business.web.billservice.attfile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtp.business.attfile.AttFileHelper;

/** Work experience = the employment relations (AttFileHelper.EMP_POS_ORG_REL_ENTITY) of the file's person. */
public class BillAttFileService {

    private static final BillAttFileService INSTANCE = new BillAttFileService();

    public static BillAttFileService getInstance() {
        return INSTANCE;
    }

    /** The work-experience relations of the files' persons, keyed by file boid. */
    public Map<Long, List<FileEmpPosOrgRelDto>> getEmpByAttFileIds(Set<Long> attFileVersionIds) {
        Map<Long, List<FileEmpPosOrgRelDto>> result = new HashMap<>(16);
        if (attFileVersionIds == null) {
            return result;
        }
        for (Long versionId : attFileVersionIds) {
            DynamicObject version = versionId == null ? null : MemoryStore.find(AttFileQueryServiceImpl.ATT_FILE_ENTITY, versionId);
            if (version == null || result.containsKey(version.getLong("boid"))) {
                continue;
            }
            List<FileEmpPosOrgRelDto> rels = new ArrayList<>(4);
            AttFileHelper.personRelations(version).forEach(rel -> rels.add(AttFileHelper.toDto(rel)));
            if (!rels.isEmpty()) {
                result.put(version.getLong("boid"), rels);
            }
        }
        return result;
    }

    /**
     * The runs of days in start..end that no relation of the versions' persons covers. Persons with
     * no recorded relation are not checked.
     */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> missWorkExperience(LocalDate start, LocalDate end, List<DynamicObject> attFileVersions) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> missing = new ArrayList<>(2);
        List<FileEmpPosOrgRelDto> rels = new ArrayList<>(4);
        for (DynamicObject version : attFileVersions) {
            AttFileHelper.personRelations(version).forEach(rel -> rels.add(AttFileHelper.toDto(rel)));
        }
        if (rels.isEmpty() || start == null || end == null) {
            return missing;
        }
        LocalDate gapStart = null;
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            boolean covered = covers(rels, day);
            if (!covered && gapStart == null) {
                gapStart = day;
            } else if (covered && gapStart != null) {
                missing.add(new Tuples.Tuple2<>(gapStart, day.minusDays(1)));
                gapStart = null;
            }
        }
        if (gapStart != null) {
            missing.add(new Tuples.Tuple2<>(gapStart, end));
        }
        return missing;
    }

    /** Whether every date falls inside one of the relations. */
    public boolean inExpInfo(List<FileEmpPosOrgRelDto> rels, Set<Date> dates) {
        if (dates == null) {
            return true;
        }
        return dates.stream().allMatch(date -> date == null || covers(rels, day(date)));
    }

    /** From the start of the period holding from to the end of the period holding to, for the person. */
    public Optional<Tuples.Tuple2<LocalDate, LocalDate>> getPeriodStartAndEnd(PeriodBillCheckResult periods, Long personId,
                                                                             LocalDate from, LocalDate to) {
        if (periods == null || periods.getPersonPeriods() == null || from == null || to == null) {
            return Optional.empty();
        }
        List<Tuples.Tuple2<LocalDate, LocalDate>> list = periods.getPersonPeriods().get(personId);
        if (list == null) {
            return Optional.empty();
        }
        Optional<Tuples.Tuple2<LocalDate, LocalDate>> first = list.stream().filter(p -> within(p, from)).findFirst();
        Optional<Tuples.Tuple2<LocalDate, LocalDate>> last = list.stream().filter(p -> within(p, to)).findFirst();
        if (!first.isPresent() || !last.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(new Tuples.Tuple2<>(first.get().item1, last.get().item2));
    }

    private static boolean within(Tuples.Tuple2<LocalDate, LocalDate> period, LocalDate day) {
        return period.item1 != null && period.item2 != null && !period.item1.isAfter(day) && !period.item2.isBefore(day);
    }

    private static boolean covers(List<FileEmpPosOrgRelDto> rels, LocalDate day) {
        return rels.stream().anyMatch(rel -> !day(rel.getStartDate()).isAfter(day) && !day(rel.getEndDate()).isBefore(day));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
