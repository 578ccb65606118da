/*
 * Plain bean for one match result of a card-match run, holding the organization, file id and file
 * boid, person, task and sub-task ids, the status and the covered date range. The organization,
 * task and sub-task ids have setters but no getters in this class. Every field starts null until
 * set.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;

import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Result of one person and attendance-file BO in a card-match run.
 */
public class MatchDetailVo {

    private Long orgId;
    private Long attFileId;
    /**
     * Both the file id and its boid are kept; the maps of MatchTaskVo are keyed by boid, so the
     * boid is the one to use for lookups there.
     */
    private Long attFileBoId;
    private Long attPersonId;
    private Long taskId;
    private Long subTaskId;
    /**
     * Null until a status is assigned, so code reading a detail must handle a detail with no
     * status.
     */
    private MatchStatusEnum matchStatusEnum;
    private Date startDate;
    private Date endDate;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public MatchStatusEnum getMatchStatusEnum() {
        return matchStatusEnum;
    }

    public void setMatchStatusEnum(MatchStatusEnum matchStatusEnum) {
        this.matchStatusEnum = matchStatusEnum;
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
}
