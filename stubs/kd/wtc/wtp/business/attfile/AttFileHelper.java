// Stand-in for the attendance base library's attendance-file helper: employment (position/org) relations of file versions from the store.
package kd.wtc.wtp.business.attfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;

/**
 * Employment relations (wtp_empposorgrel): id, attperson (ref), startdate, enddate (empty = open),
 * adminorg, position, job, managingscope, company, affiliateadminorg, empgroup, dependency,
 * dependencytype, workplace, agreedlocation (refs). A file version points to its relation through
 * empposorgrel (ref); without it, the person's relation covering the version start is used.
 */
public class AttFileHelper {

    public static final String EMP_POS_ORG_REL_ENTITY = "wtp_empposorgrel";

    private static final Date OPEN_START = new Date(0L);
    private static final Date OPEN_END = new Date(32503593600000L);

    private AttFileHelper() {
    }

    /** Each file version's relation, keyed by version id; versions without one are absent. */
    public static Map<Long, FileEmpPosOrgRelDto> getAttFileEmpPosOrgRels(Set<Long> attFileVersionIds) {
        Map<Long, FileEmpPosOrgRelDto> result = new HashMap<>(16);
        if (attFileVersionIds == null) {
            return result;
        }
        for (Long versionId : attFileVersionIds) {
            DynamicObject version = versionId == null ? null : MemoryStore.find(AttFileQueryServiceImpl.ATT_FILE_ENTITY, versionId);
            if (version == null) {
                continue;
            }
            DynamicObject rel = MemoryStore.find(EMP_POS_ORG_REL_ENTITY, WTCDynamicObjectUtils.getBaseDataId(version, "empposorgrel"));
            if (rel == null) {
                Date bsed = DynamicObject.toDate(version.get("bsed"));
                Date day = bsed == null ? new Date() : bsed;
                rel = personRelations(version).stream().filter(r -> !start(r).after(day) && !end(r).before(day)).findFirst().orElse(null);
            }
            if (rel != null) {
                result.put(versionId, toDto(rel));
            }
        }
        return result;
    }

    /** All relations of the version's person, by start date. */
    public static List<DynamicObject> personRelations(DynamicObject version) {
        long personId = WTCDynamicObjectUtils.getBaseDataId(version, "attperson");
        return MemoryStore.rows(EMP_POS_ORG_REL_ENTITY).stream()
                .filter(r -> personId != 0L && WTCDynamicObjectUtils.getBaseDataId(r, "attperson") == personId)
                .sorted((a, b) -> start(a).compareTo(start(b)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public static FileEmpPosOrgRelDto toDto(DynamicObject rel) {
        FileEmpPosOrgRelDto dto = new FileEmpPosOrgRelDto();
        dto.setStartDate(start(rel));
        dto.setEndDate(end(rel));
        dto.setAdminOrgId(WTCDynamicObjectUtils.getBaseDataId(rel, "adminorg"));
        dto.setPositionId(WTCDynamicObjectUtils.getBaseDataId(rel, "position"));
        dto.setJobId(WTCDynamicObjectUtils.getBaseDataId(rel, "job"));
        dto.setManagingScopeId(WTCDynamicObjectUtils.getBaseDataId(rel, "managingscope"));
        dto.setCompanyId(WTCDynamicObjectUtils.getBaseDataId(rel, "company"));
        dto.setAffiliateAdminOrgId(WTCDynamicObjectUtils.getBaseDataId(rel, "affiliateadminorg"));
        dto.setEmpGroupId(WTCDynamicObjectUtils.getBaseDataId(rel, "empgroup"));
        dto.setDependencyId(WTCDynamicObjectUtils.getBaseDataId(rel, "dependency"));
        dto.setDependencyTypeId(WTCDynamicObjectUtils.getBaseDataId(rel, "dependencytype"));
        dto.setWorkplaceId(WTCDynamicObjectUtils.getBaseDataId(rel, "workplace"));
        dto.setAgreedLocationId(WTCDynamicObjectUtils.getBaseDataId(rel, "agreedlocation"));
        return dto;
    }

    private static Date start(DynamicObject rel) {
        Date date = DynamicObject.toDate(rel.get("startdate"));
        return date == null ? OPEN_START : date;
    }

    private static Date end(DynamicObject rel) {
        Date date = DynamicObject.toDate(rel.get("enddate"));
        return date == null ? OPEN_END : date;
    }
}
