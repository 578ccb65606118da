// Stand-in for the attendance base library's Date-based mirror of MultiCardEntry for the trial calculation.
package kd.wtc.wtbs.common.model.sign;

import java.util.Date;

public class MultiCardEntryDTO {

    private Long attPersonId;
    private Date matchDate;
    private Date mustPoint;
    private Date mustPointUtc;
    private Long pointDescId;
    private Date effectivePoint;

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public Date getMustPoint() {
        return mustPoint;
    }

    public void setMustPoint(Date mustPoint) {
        this.mustPoint = mustPoint;
    }

    public Date getMustPointUtc() {
        return mustPointUtc;
    }

    public void setMustPointUtc(Date mustPointUtc) {
        this.mustPointUtc = mustPointUtc;
    }

    public Long getPointDescId() {
        return pointDescId;
    }

    public void setPointDescId(Long pointDescId) {
        this.pointDescId = pointDescId;
    }

    public Date getEffectivePoint() {
        return effectivePoint;
    }

    public void setEffectivePoint(Date effectivePoint) {
        this.effectivePoint = effectivePoint;
    }
}
