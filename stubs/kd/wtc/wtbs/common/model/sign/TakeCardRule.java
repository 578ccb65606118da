// Stand-in for the attendance base library's take-card rule model (one history row of the rule and its time-sequence entries).
package kd.wtc.wtbs.common.model.sign;

import java.util.ArrayList;
import java.util.List;

public class TakeCardRule {

    /** Rule BO id. */
    private Long id;
    /** Take-card config id, 0 when none. */
    private long configId;
    private boolean offShift;
    private String offShiftTaskCardMode;
    private boolean continueCard;
    private boolean overtimeTakeCardMode;
    private boolean cardShare;
    private boolean restCardShare;
    private boolean vaApplyTakeCard;
    private boolean tpApplyTakeCard;
    private boolean intersectionRule;
    /** TakeCardRuleRefDayEnum.refDay code of offShiftStart. */
    private String offRefDayStart;
    /** Seconds from the reference day start. */
    private int offShiftStart;
    private String offRefDayEnd;
    private int offShiftEnd;
    /** Minutes. */
    private Integer otDelayRange;
    private Integer vaDelayRange;
    private Integer tpDelayRange;
    private List<TimeSeq> timeSeqList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public void setOffShift(boolean offShift) {
        this.offShift = offShift;
    }

    public void setOffShiftTaskCardMode(String offShiftTaskCardMode) {
        this.offShiftTaskCardMode = offShiftTaskCardMode;
    }

    public boolean isContinueCard() {
        return continueCard;
    }

    public void setContinueCard(boolean continueCard) {
        this.continueCard = continueCard;
    }

    public boolean isOvertimeTakeCardMode() {
        return overtimeTakeCardMode;
    }

    public void setOvertimeTakeCardMode(boolean overtimeTakeCardMode) {
        this.overtimeTakeCardMode = overtimeTakeCardMode;
    }

    public boolean isCardShare() {
        return cardShare;
    }

    public void setCardShare(boolean cardShare) {
        this.cardShare = cardShare;
    }

    public boolean isRestCardShare() {
        return restCardShare;
    }

    public void setRestCardShare(boolean restCardShare) {
        this.restCardShare = restCardShare;
    }

    public boolean isVaApplyTakeCard() {
        return vaApplyTakeCard;
    }

    public void setVaApplyTakeCard(boolean vaApplyTakeCard) {
        this.vaApplyTakeCard = vaApplyTakeCard;
    }

    public boolean isTpApplyTakeCard() {
        return tpApplyTakeCard;
    }

    public void setTpApplyTakeCard(boolean tpApplyTakeCard) {
        this.tpApplyTakeCard = tpApplyTakeCard;
    }

    public boolean isIntersectionRule() {
        return intersectionRule;
    }

    public void setIntersectionRule(boolean intersectionRule) {
        this.intersectionRule = intersectionRule;
    }

    public String getOffRefDayStart() {
        return offRefDayStart;
    }

    public void setOffRefDayStart(String offRefDayStart) {
        this.offRefDayStart = offRefDayStart;
    }

    public int getOffShiftStart() {
        return offShiftStart;
    }

    public void setOffShiftStart(int offShiftStart) {
        this.offShiftStart = offShiftStart;
    }

    public String getOffRefDayEnd() {
        return offRefDayEnd;
    }

    public void setOffRefDayEnd(String offRefDayEnd) {
        this.offRefDayEnd = offRefDayEnd;
    }

    public int getOffShiftEnd() {
        return offShiftEnd;
    }

    public void setOffShiftEnd(int offShiftEnd) {
        this.offShiftEnd = offShiftEnd;
    }

    public Integer getOtDelayRange() {
        return otDelayRange;
    }

    public void setOtDelayRange(Integer otDelayRange) {
        this.otDelayRange = otDelayRange;
    }

    public Integer getVaDelayRange() {
        return vaDelayRange;
    }

    public void setVaDelayRange(Integer vaDelayRange) {
        this.vaDelayRange = vaDelayRange;
    }

    public Integer getTpDelayRange() {
        return tpDelayRange;
    }

    public void setTpDelayRange(Integer tpDelayRange) {
        this.tpDelayRange = tpDelayRange;
    }

    public List<TimeSeq> getTimeSeqList() {
        return timeSeqList;
    }

    public void setTimeSeqList(List<TimeSeq> timeSeqList) {
        this.timeSeqList = timeSeqList;
    }
}
