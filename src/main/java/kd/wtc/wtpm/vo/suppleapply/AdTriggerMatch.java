/*
 * Collects the attendance files and persons whose card matching should run again over one date
 * range, together with a merged flag that callers set.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Card matching to trigger after supplementary signs changed: files and persons over a date range.
 */
public class AdTriggerMatch {

    private Date startDate;
    private Date endDate;
    /**
     * Both sets start empty and have no setters, so callers add to the returned sets, and
     * duplicate ids collapse.
     */
    private Set<Long> attFileIds = new HashSet<>();
    private Set<Long> attPersonIds = new HashSet<>();
    private boolean merged;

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

    public Set<Long> getAttPersonIds() {
        return attPersonIds;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }
}
