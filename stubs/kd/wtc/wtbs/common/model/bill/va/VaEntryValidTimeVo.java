// Stand-in for the attendance base library's valid time interval of a leave bill entry.
package kd.wtc.wtbs.common.model.bill.va;

import java.util.Date;

public class VaEntryValidTimeVo {

    private Date startDateTime;
    private Date endDateTime;
    /** The interval lies on an unplanned rest day (skipped by matching). */
    private boolean offNonPlan;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    public void setOffNonPlan(boolean offNonPlan) {
        this.offNonPlan = offNonPlan;
    }
}
