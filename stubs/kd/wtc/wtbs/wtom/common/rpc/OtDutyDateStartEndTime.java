// Stand-in for the attendance base library's overtime bounds of a person on a duty date (remote result).
package kd.wtc.wtbs.wtom.common.rpc;

import java.io.Serializable;
import java.util.Date;

public class OtDutyDateStartEndTime implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Earliest overtime start (local time). */
    private Date startTime;
    private Date endTime;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
