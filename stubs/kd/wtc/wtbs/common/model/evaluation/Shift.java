// Stand-in for the attendance base library's shift model (one shift version with its details).
package kd.wtc.wtbs.common.model.evaluation;

import java.util.ArrayList;
import java.util.List;

import kd.wtc.wtbs.common.model.sign.TakeCardRule;

public class Shift {

    private Long id;
    private String name;
    /** Carries at least the take-card rule BO id; may be null. */
    private TakeCardRule takeCardRule;
    /** Rest-day shift. */
    private boolean off;
    /** With off: an unplanned rest day. */
    private boolean offNonPlan;
    private List<ShiftDetail> shiftDetailList = new ArrayList<>();
    /** OnceCardModeEnum code; empty counts as RANGE. */
    private String oneCardType;
    /** Reference-day code and seconds of the last segment end. */
    private String lastRefEndDay;
    private int lastShiftEndDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }

    public boolean isOff() {
        return off;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    public void setOffNonPlan(boolean offNonPlan) {
        this.offNonPlan = offNonPlan;
    }

    public List<ShiftDetail> getShiftDetailList() {
        return shiftDetailList;
    }

    public void setShiftDetailList(List<ShiftDetail> shiftDetailList) {
        this.shiftDetailList = shiftDetailList;
    }

    public String getOneCardType() {
        return oneCardType;
    }

    public void setOneCardType(String oneCardType) {
        this.oneCardType = oneCardType;
    }

    public String getLastRefEndDay() {
        return lastRefEndDay;
    }

    public void setLastRefEndDay(String lastRefEndDay) {
        this.lastRefEndDay = lastRefEndDay;
    }

    public int getLastShiftEndDate() {
        return lastShiftEndDate;
    }

    public void setLastShiftEndDate(int lastShiftEndDate) {
        this.lastShiftEndDate = lastShiftEndDate;
    }
}
