// Stand-in for the attendance base library's attendance-file query service: filters the stored file versions (wtp_attfilebase).
package kd.wtc.wtbs.business.web.file;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

/**
 * Each row of wtp_attfilebase is one version of a file: id (version), boid (file), bsed/bsled
 * (validity; an empty bsled is open), attperson, org, atttag.attendstatus (AttStatusEnum code,
 * empty = normal), usablestatus ("0" usable, "-1" discarded; empty = "0"), iscurrentversion.
 * Results are full copies of the rows (the requested properties are a subset), never null. The
 * validity window picks the versions, so beCurrent is not applied.
 */
public class AttFileQueryServiceImpl implements IAttFileQueryService {

    public static final String ATT_FILE_ENTITY = "wtp_attfilebase";

    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        Predicate<DynamicObject> cond = paramCondition(param);
        if (Boolean.TRUE.equals(param.getAuthCheck())) {
            cond = cond.and(permCondition());
        }
        return select(cond);
    }

    /** Version ids give those versions; ids that are boids give the file's current version. */
    @Override
    public List<DynamicObject> queryAttFileByIds(String properties, List<Long> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (Long id : new LinkedHashSet<>(ids)) {
            if (id == null) {
                continue;
            }
            DynamicObject version = MemoryStore.find(ATT_FILE_ENTITY, id);
            if (version == null) {
                version = currentVersion(id);
            }
            if (version != null) {
                result.add(version.copy());
            }
        }
        return result;
    }

    @Override
    public List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param) {
        Predicate<DynamicObject> cond = paramCondition(param);
        Collection<Long> boDelIds = param.getBoDelSetIds();
        if (boDelIds != null && !boDelIds.isEmpty()) {
            cond = cond.and(row -> !boDelIds.contains(row.getLong("boid")));
        }
        Collection<Long> adminOrgIds = param.getAffiliateAdminOrgSetIds();
        if (adminOrgIds != null && !adminOrgIds.isEmpty()) {
            cond = cond.and(row -> adminOrgIds.contains(WTCDynamicObjectUtils.getBaseDataId(row, "affiliateadminorg")));
        }
        boolean hasFormId = param.getFormId() != null && !param.getFormId().isEmpty();
        if (hasFormId || param.isOrgAuthCheck() || Boolean.TRUE.equals(param.getAuthCheck())) {
            cond = cond.and(permCondition());
        }
        return select(cond);
    }

    /** The current version of a file: the one flagged iscurrentversion, else the one valid now, else the latest. */
    public static DynamicObject currentVersion(long boId) {
        List<DynamicObject> versions = MemoryStore.rows(ATT_FILE_ENTITY).stream()
                .filter(row -> row.getLong("boid") == boId).collect(Collectors.toList());
        if (versions.isEmpty()) {
            return null;
        }
        Date now = new Date();
        return versions.stream().filter(row -> row.getBoolean("iscurrentversion")).findFirst()
                .orElseGet(() -> versions.stream().filter(row -> overlaps(row, now, now)).findFirst()
                        .orElseGet(() -> versions.stream().max(Comparator.comparing(AttFileQueryServiceImpl::bsed)).get()));
    }

    /** Whether the version's bsed..bsled overlaps begin..end by day (null bounds are open). */
    public static boolean overlaps(DynamicObject row, Date begin, Date end) {
        Date bsed = date(row, "bsed");
        Date bsled = date(row, "bsled");
        return (end == null || bsed == null || !day(bsed).isAfter(day(end))) && (begin == null || bsled == null || !day(bsled).isBefore(day(begin)));
    }

    static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static Date date(DynamicObject row, String prop) {
        return DynamicObject.toDate(row.get(prop));
    }

    private static Date bsed(DynamicObject row) {
        Date bsed = date(row, "bsed");
        return bsed == null ? new Date(0L) : bsed;
    }

    private static List<DynamicObject> select(Predicate<DynamicObject> cond) {
        return MemoryStore.rows(ATT_FILE_ENTITY).stream().filter(cond)
                .sorted(Comparator.comparingLong((DynamicObject row) -> row.getLong("boid")).thenComparing(AttFileQueryServiceImpl::bsed))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    private static Predicate<DynamicObject> paramCondition(AttFileQueryParam param) {
        Date start = param.getStartDate();
        Date end = param.getEndDate();
        Predicate<DynamicObject> cond = row -> overlaps(row, start, end);
        QFilter qFilter = param.getqFilter();
        if (qFilter != null) {
            cond = cond.and(qFilter::test);
        }
        Collection<Long> boIds = param.getSetBoIds();
        if (boIds != null) {
            cond = cond.and(row -> boIds.contains(row.getLong("boid")));
        }
        long boId = param.getBoId();
        if (boId != 0L) {
            cond = cond.and(row -> row.getLong("boid") == boId);
        }
        Long attPersonId = param.getAttPersonId();
        if (attPersonId != null && attPersonId != 0L) {
            cond = cond.and(row -> WTCDynamicObjectUtils.getBaseDataId(row, "attperson") == attPersonId);
        }
        Collection<String> attStatus = param.getAttStatus();
        if (attStatus != null && !attStatus.isEmpty()) {
            cond = cond.and(row -> attStatus.contains(statusOf(row)));
        }
        Collection<String> usableStatus = param.getUsableStatus();
        cond = cond.and(row -> {
            String usable = row.getString("usablestatus");
            usable = usable == null || usable.isEmpty() ? "0" : usable;
            return usableStatus == null || usableStatus.isEmpty() ? "0".equals(usable) : usableStatus.contains(usable);
        });
        return cond;
    }

    private static String statusOf(DynamicObject row) {
        String status = row.getString("atttag.attendstatus");
        return status == null || status.isEmpty() ? AttStatusEnum.ATT_NORMAL.getCode() : status;
    }

    /** The current user's permitted orgs (all when the platform says so or grants nothing specific). */
    private static Predicate<DynamicObject> permCondition() {
        HasPermOrgResult perm = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        if (perm == null || perm.hasAllOrgPerm()) {
            return row -> true;
        }
        List<Long> orgIds = perm.getHasPermOrgs();
        return row -> orgIds != null && orgIds.contains(WTCDynamicObjectUtils.getBaseDataId(row, "org"));
    }
}
