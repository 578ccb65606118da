// Stand-in for the extension SDK's card-match task request (kd.sdk): date range, scope sets and task details.
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class CardMatchTaskParam {
    private Date startDate;
    private Date endDate;
    private Set<String> attOrgNumberSet;
    private Set<String> adminOrgNumberSet;
    private Set<String> empNumberSet;
    private Set<Long> attFileBoIds;
    private String taskType;
    private String taskDesc;
    private long creatorId;
    private long attOrgId;
    private Map<String, Object> extParams;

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

    public Set<String> getAttOrgNumberSet() {
        return attOrgNumberSet;
    }

    public void setAttOrgNumberSet(Set<String> attOrgNumberSet) {
        this.attOrgNumberSet = attOrgNumberSet;
    }

    public Set<String> getAdminOrgNumberSet() {
        return adminOrgNumberSet;
    }

    public void setAdminOrgNumberSet(Set<String> adminOrgNumberSet) {
        this.adminOrgNumberSet = adminOrgNumberSet;
    }

    public Set<String> getEmpNumberSet() {
        return empNumberSet;
    }

    public void setEmpNumberSet(Set<String> empNumberSet) {
        this.empNumberSet = empNumberSet;
    }

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    /** 0 when unset. */
    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    /** 0 when unset. */
    public long getAttOrgId() {
        return attOrgId;
    }

    public void setAttOrgId(long attOrgId) {
        this.attOrgId = attOrgId;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    @Override
    public String toString() {
        return "CardMatchTaskParam[startDate=" + startDate + ", endDate=" + endDate + ", attOrgNumberSet=" + attOrgNumberSet
                + ", adminOrgNumberSet=" + adminOrgNumberSet + ", empNumberSet=" + empNumberSet + ", attFileBoIds=" + attFileBoIds
                + ", taskType=" + taskType + ", taskDesc=" + taskDesc + ", creatorId=" + creatorId + ", attOrgId=" + attOrgId
                + ", extParams=" + extParams + "]";
    }
}
