/*
 * Plain request bean for a card-match dispatch from the task form. It carries a date range, the
 * files and organizations to cover, files to exclude, a version string, free-form detail rows
 * keyed by string and the requesting user id. Only authAttFileBoIds starts non-null; every other
 * field stays null until set.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request of a card-match dispatch from the task form. The file id sets hold file BO ids.
 */
public class CardMatchReqVo {

    private Long createUserId;
    private Date startDate;
    private Date endDate;
    /**
     * The included and excluded file sets are separate fields, and nothing here removes overlaps
     * between them.
     */
    private Set<Long> attFileIds;
    private Set<Long> orgIds;
    private Set<Long> exAttFileIds;
    private String version;
    private List<Map<String, Object>> detail;
    /**
     * This field has no setter, so callers add to the set returned by getAuthAttFileBoIds;
     * creating it here means the first call never returns null.
     */
    private Set<Long> authAttFileBoIds = new HashSet<>();

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getAttFileIds() {
        return attFileIds;
    }

    public void setAttFileIds(Set<Long> attFileIds) {
        this.attFileIds = attFileIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getExAttFileIds() {
        return exAttFileIds;
    }

    public void setExAttFileIds(Set<Long> exAttFileIds) {
        this.exAttFileIds = exAttFileIds;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Map<String, Object>> getDetail() {
        return detail;
    }

    public void setDetail(List<Map<String, Object>> detail) {
        this.detail = detail;
    }

    public Set<Long> getAuthAttFileBoIds() {
        return authAttFileBoIds;
    }
}
