// Stand-in for the attendance base library's query parameter of attendance-file schedules.
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;
import java.util.Set;

public class AttFileScheduleQueryParam {

    private Set<Long> fileBoIdSet;
    /** TRUE loads the referenced object (e.g. the time zone with timedif). */
    private Boolean load;
    private long boId;
    private Date startDate;
    private Date endDate;

    public Set<Long> getFileBoIdSet() {
        return fileBoIdSet;
    }

    public void setFileBoIdSet(Set<Long> fileBoIdSet) {
        this.fileBoIdSet = fileBoIdSet;
    }

    public Boolean getLoad() {
        return load;
    }

    public void setLoad(Boolean load) {
        this.load = load;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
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
