/*
 * Collects, for one matching day, its first and last must-sign points, the neighbouring days' edge
 * points, overtime bounds, core range values and the take-card rule. It only stores values and
 * derives nothing. Any consistency between fields, such as first lying before last, must therefore
 * be kept by the code that fills it.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.wtc.wtbs.common.model.sign.TakeCardRule;

/**
 * Shift bounds of one matching day, all in UTC, with the neighbouring days' must-sign and actual points.
 */
public class ShiftVo {

    /**
     * Earliest and latest must-sign points of the current day.
     */
    private LocalDateTime mustSignFirst;
    private LocalDateTime mustSignLast;
    /**
     * Must-sign points at the near edges of the neighbouring days: the previous day's last and the
     * next day's first.
     */
    private LocalDateTime preMustSignLast;
    private LocalDateTime nextMustSignFirst;
    /**
     * Actual sign points at the same two edges, kept apart from the must-sign ones.
     */
    private LocalDateTime preActualSignLast;
    private LocalDateTime nextActualSignFirst;
    /**
     * Defaults to true, so an instance whose flag is never set reads as an off-duty card for the
     * previous day.
     */
    private boolean preActualSignLastOff = true;
    /**
     * Also defaults to true, so the next day's first card counts as on-duty unless a caller sets
     * otherwise.
     */
    private boolean nextActualSignFirstOn = true;
    /**
     * Boxed Boolean, unlike the two flags above: it stays null until set, and unboxing a null
     * throws NullPointerException.
     */
    private Boolean continuePre;
    private Boolean continueNext;
    private LocalDateTime otStartFirst;
    private LocalDateTime otEndLast;
    /**
     * Kept as BigDecimal, so the values may carry fractions; both are null until set.
     */
    private BigDecimal coreStartRange;
    private BigDecimal coreEndRange;
    /**
     * The day's take-card rule model, held by reference.
     */
    private TakeCardRule takeCardRule;

    public LocalDateTime getMustSignFirst() {
        return mustSignFirst;
    }

    public void setMustSignFirst(LocalDateTime mustSignFirst) {
        this.mustSignFirst = mustSignFirst;
    }

    public LocalDateTime getMustSignLast() {
        return mustSignLast;
    }

    public void setMustSignLast(LocalDateTime mustSignLast) {
        this.mustSignLast = mustSignLast;
    }

    public LocalDateTime getPreMustSignLast() {
        return preMustSignLast;
    }

    public void setPreMustSignLast(LocalDateTime preMustSignLast) {
        this.preMustSignLast = preMustSignLast;
    }

    public LocalDateTime getNextMustSignFirst() {
        return nextMustSignFirst;
    }

    public void setNextMustSignFirst(LocalDateTime nextMustSignFirst) {
        this.nextMustSignFirst = nextMustSignFirst;
    }

    public LocalDateTime getPreActualSignLast() {
        return preActualSignLast;
    }

    public void setPreActualSignLast(LocalDateTime preActualSignLast) {
        this.preActualSignLast = preActualSignLast;
    }

    public LocalDateTime getNextActualSignFirst() {
        return nextActualSignFirst;
    }

    public void setNextActualSignFirst(LocalDateTime nextActualSignFirst) {
        this.nextActualSignFirst = nextActualSignFirst;
    }

    public boolean isPreActualSignLastOff() {
        return preActualSignLastOff;
    }

    public void setPreActualSignLastOff(boolean preActualSignLastOff) {
        this.preActualSignLastOff = preActualSignLastOff;
    }

    public void setNextActualSignFirstOn(boolean nextActualSignFirstOn) {
        this.nextActualSignFirstOn = nextActualSignFirstOn;
    }

    public Boolean getContinuePre() {
        return continuePre;
    }

    public void setContinuePre(Boolean continuePre) {
        this.continuePre = continuePre;
    }

    public Boolean getContinueNext() {
        return continueNext;
    }

    public void setContinueNext(Boolean continueNext) {
        this.continueNext = continueNext;
    }

    public LocalDateTime getOtStartFirst() {
        return otStartFirst;
    }

    public void setOtStartFirst(LocalDateTime otStartFirst) {
        this.otStartFirst = otStartFirst;
    }

    public LocalDateTime getOtEndLast() {
        return otEndLast;
    }

    public void setOtEndLast(LocalDateTime otEndLast) {
        this.otEndLast = otEndLast;
    }

    public BigDecimal getCoreStartRange() {
        return coreStartRange;
    }

    public void setCoreStartRange(BigDecimal coreStartRange) {
        this.coreStartRange = coreStartRange;
    }

    public BigDecimal getCoreEndRange() {
        return coreEndRange;
    }

    public void setCoreEndRange(BigDecimal coreEndRange) {
        this.coreEndRange = coreEndRange;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }
}
