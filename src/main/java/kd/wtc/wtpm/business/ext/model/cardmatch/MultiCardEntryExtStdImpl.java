/*
 * Wraps one MultiCardEntry card-swipe record so it can be read through the MultiCardEntryExtStd
 * interface. Every getter reads straight from the wrapped entry on each call. No values are
 * cached, so later changes to that entry show through this view.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExtStd;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;

/**
 * @Class MultiCardEntryExtStdImpl
 * @Description 刷卡事实数据标准实现
 */
public class MultiCardEntryExtStdImpl implements MultiCardEntryExtStd {

    /**
     * Set only by the constructor. Each getter dereferences it, so a null entry passed in fails on
     * the first getter call, not at construction.
     */
    private MultiCardEntry multiCardEntry;

    public MultiCardEntryExtStdImpl(MultiCardEntry multiCardEntry) {
        this.multiCardEntry = multiCardEntry;
    }

    @Override
    public Long getSourceId() {
        return multiCardEntry.getSourceId();
    }

    @Override
    public Long getDeviceId() {
        return multiCardEntry.getDeviceId();
    }

    @Override
    public String getAccessTag() {
        return multiCardEntry.getAccessTag();
    }

    @Override
    public String getPointTag() {
        return multiCardEntry.getPointTag();
    }

    @Override
    public long getPointDescId() {
        return multiCardEntry.getPointDescId();
    }

    @Override
    public Long getTimeZoneId() {
        return multiCardEntry.getTimeZoneId();
    }

    @Override
    public LocalDateTime getEffectivePoint() {
        return multiCardEntry.getEffectivePoint();
    }

    @Override
    public LocalDateTime getMustPointUtc() {
        return multiCardEntry.getMustPointUtc();
    }

    @Override
    public LocalDateTime getMultiPointUtc() {
        return multiCardEntry.getMultiPointUtc();
    }

    @Override
    public LocalDateTime getMustPoint() {
        return multiCardEntry.getMustPoint();
    }

    @Override
    public Long getAttPersonId() {
        return multiCardEntry.getAttPersonId();
    }

    @Override
    public LocalDate getMatchDate() {
        return multiCardEntry.getMatchDate();
    }

    @Override
    public long getSignCardId() {
        return multiCardEntry.getSignCardId();
    }

    @Override
    public long getApplyReasonId() {
        // A missing apply reason comes back as 0 rather than null, because the interface returns a
        // primitive long. Callers cannot tell "no reason" from an id of 0.
        return multiCardEntry.getApplyReasonId() == null ? 0 : multiCardEntry.getApplyReasonId().longValue();
    }

    @Override
    public String getPresetBiz1() {
        return multiCardEntry.getPresetBiz1();
    }

    @Override
    public String getPresetBiz2() {
        return multiCardEntry.getPresetBiz2();
    }

}
