// Stand-in for the attendance base library's shift detail: one segment of a shift (reference day + seconds of its start and end).
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDate;
import java.util.Date;

import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;

public class ShiftDetail {

    /** "B" break/rest segment, "S" core work. */
    private String outWorkType;
    /** TakeCardRuleRefDayEnum.refDay code of the start. */
    private String refStartDay;
    /** Seconds from the start of the reference day. */
    private int shiftStartDate;
    private String refEndDay;
    private int shiftEndDate;
    /** The segment start needs a sign-on. */
    private boolean workTimeStart;
    /** The segment end needs a sign-off. */
    private boolean workTimeEnd;
    private Long shiftPeriodId;
    private Date checkDate;

    public String getOutWorkType() {
        return outWorkType;
    }

    public void setOutWorkType(String outWorkType) {
        this.outWorkType = outWorkType;
    }

    public String getRefStartDay() {
        return refStartDay;
    }

    public void setRefStartDay(String refStartDay) {
        this.refStartDay = refStartDay;
    }

    public int getShiftStartDate() {
        return shiftStartDate;
    }

    public void setShiftStartDate(int shiftStartDate) {
        this.shiftStartDate = shiftStartDate;
    }

    public String getRefEndDay() {
        return refEndDay;
    }

    public void setRefEndDay(String refEndDay) {
        this.refEndDay = refEndDay;
    }

    public int getShiftEndDate() {
        return shiftEndDate;
    }

    public void setShiftEndDate(int shiftEndDate) {
        this.shiftEndDate = shiftEndDate;
    }

    public boolean isWorkTimeStart() {
        return workTimeStart;
    }

    public void setWorkTimeStart(boolean workTimeStart) {
        this.workTimeStart = workTimeStart;
    }

    public boolean isWorkTimeEnd() {
        return workTimeEnd;
    }

    public void setWorkTimeEnd(boolean workTimeEnd) {
        this.workTimeEnd = workTimeEnd;
    }

    public Long getShiftPeriodId() {
        return shiftPeriodId;
    }

    public void setShiftPeriodId(Long shiftPeriodId) {
        this.shiftPeriodId = shiftPeriodId;
    }

    /** Anchors the detail to a day: the absolute start and end are computed from it. */
    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Date getAbsoluteShiftStartDate() {
        return absolute(refStartDay, shiftStartDate);
    }

    public Date getAbsoluteShiftEndDate() {
        return absolute(refEndDay, shiftEndDate);
    }

    private Date absolute(String refDay, int seconds) {
        if (checkDate == null) {
            return null;
        }
        LocalDate day = WTCDateUtils.toLocalDate(checkDate).plusDays(TakeCardRuleRefDayEnum.dayOffsetOf(refDay));
        return WTCDateUtils.toDate(day.atStartOfDay().plusSeconds(seconds));
    }
}
