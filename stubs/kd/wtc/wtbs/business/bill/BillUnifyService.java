// Stand-in for the attendance base library's unified bill service: fills a bill form with the current user's attendance file.
package kd.wtc.wtbs.business.bill;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.attendperson.AttendPersonServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;

/** A user's attendance persons are the wtp_attendperson rows whose "user" is the user id. */
public class BillUnifyService {

    private BillUnifyService() {
    }

    /** Fills the f7 field, attfile and personid with the user's first file (current version); returns the number of files. */
    public static int initAttFileTopVersion(IFormView view, Long userId, String appId, String entityTypeId, String f7Field) {
        Map<Long, DynamicObject> files = new TreeMap<>();
        for (DynamicObject row : userFileVersions(userId)) {
            files.computeIfAbsent(row.getLong("boid"), AttFileQueryServiceImpl::currentVersion);
        }
        return fill(view, f7Field, files);
    }

    /** As initAttFileTopVersion, with the user's file versions valid on the date. */
    public static int initAttFileByDate(IFormView view, Long userId, String appId, String entityTypeId, String f7Field, Date date) {
        Map<Long, DynamicObject> files = new TreeMap<>();
        userFileVersions(userId).stream().filter(row -> AttFileQueryServiceImpl.overlaps(row, date, date))
                .sorted(Comparator.comparing(row -> DynamicObject.toDate(row.get("bsed")), Comparator.nullsFirst(Comparator.naturalOrder())))
                .forEach(row -> files.put(row.getLong("boid"), row));
        return fill(view, f7Field, files);
    }

    /** Whether a bill's attendance file belongs to a person of the current user. */
    public static boolean verifyAttFileContainsCurrentUser(DynamicObject[] bills) {
        Set<Long> personIds = userPersonIds(RequestContext.get().getCurrUserId());
        for (DynamicObject bill : bills) {
            long boId = WTCDynamicObjectUtils.getBaseDataId(bill, "attfile");
            boolean own = MemoryStore.rows(AttFileQueryServiceImpl.ATT_FILE_ENTITY).stream()
                    .anyMatch(row -> row.getLong("boid") == boId && personIds.contains(WTCDynamicObjectUtils.getBaseDataId(row, "attperson")));
            if (own) {
                return true;
            }
        }
        return false;
    }

    private static int fill(IFormView view, String f7Field, Map<Long, DynamicObject> files) {
        files.values().removeIf(Objects::isNull);
        if (files.isEmpty()) {
            return 0;
        }
        DynamicObject version = files.values().iterator().next().copy();
        IDataModel model = view.getModel();
        model.setValue(f7Field, version);
        DynamicObject fileBo = new DynamicObject(AttFileQueryServiceImpl.ATT_FILE_ENTITY);
        fileBo.set("id", version.getLong("boid"));
        fileBo.set("name", version.getString("name"));
        model.setValue("attfile", fileBo);
        long personId = WTCDynamicObjectUtils.getBaseDataId(version, "attperson");
        DynamicObject person = MemoryStore.find(AttendPersonServiceImpl.ATTEND_PERSON_ENTITY, personId);
        model.setValue("personid", person != null ? person.copy() : version.getDynamicObject("attperson"));
        return files.size();
    }

    private static List<DynamicObject> userFileVersions(Long userId) {
        Set<Long> personIds = userPersonIds(userId == null ? 0L : userId);
        return MemoryStore.rows(AttFileQueryServiceImpl.ATT_FILE_ENTITY).stream()
                .filter(row -> personIds.contains(WTCDynamicObjectUtils.getBaseDataId(row, "attperson")))
                .filter(row -> !"-1".equals(row.getString("usablestatus")))
                .collect(Collectors.toList());
    }

    private static Set<Long> userPersonIds(long userId) {
        return MemoryStore.rows(AttendPersonServiceImpl.ATTEND_PERSON_ENTITY).stream()
                .filter(row -> userId != 0L && WTCDynamicObjectUtils.getBaseDataId(row, "user") == userId)
                .map(row -> row.getLong("id"))
                .collect(Collectors.toSet());
    }
}
