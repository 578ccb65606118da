// Stand-in for the attendance base library's workday count request/response of a file between a compare date and now.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;

public class RosterRepairAndAdvance {

    private Long attFileBoId;
    private Date now;
    private Date compareDate;
    private Integer needRepairDays;
    private Integer workDays;
    /** Start of the window covering needRepairDays workdays back from now. */
    private Date latestDate;

    public RosterRepairAndAdvance(Long attFileBoId, Date now, Date compareDate) {
        this.attFileBoId = attFileBoId;
        this.now = now;
        this.compareDate = compareDate;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getNow() {
        return now;
    }

    public Date getCompareDate() {
        return compareDate;
    }

    public Integer getNeedRepairDays() {
        return needRepairDays;
    }

    public void setNeedRepairDays(Integer needRepairDays) {
        this.needRepairDays = needRepairDays;
    }

    public Integer getWorkDays() {
        return workDays;
    }

    public void setWorkDays(Integer workDays) {
        this.workDays = workDays;
    }

    public Date getLatestDate() {
        return latestDate;
    }

    public void setLatestDate(Date latestDate) {
        this.latestDate = latestDate;
    }
}
