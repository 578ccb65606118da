/*
 * Read-through view of one person's match day (MatchVo) handed to the intersection extension
 * event: the person and the day, plus two values computed by the caller: whether the next
 * attendance day is an unplanned rest day, and the next shift's first must-sign time in UTC.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.sdk.wtc.wtpm.model.cardmatch.MatchVoExt;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;

/**
 * @Class MatchVoExtImpl
 * @Description 单人单天匹配数据标准实现
 */
public class MatchVoExtImpl implements MatchVoExt {

    private final MatchVo matchVo;

    private final boolean nextOffShift;

    private final LocalDateTime nextMustSignFirst;

    public MatchVoExtImpl(MatchVo matchVo, boolean nextOffShift, LocalDateTime nextMustSignFirst) {
        this.matchVo = matchVo;
        this.nextOffShift = nextOffShift;
        this.nextMustSignFirst = nextMustSignFirst;
    }

    @Override
    public Long getAttPersonId() {
        return matchVo.getAttPersonId();
    }

    @Override
    public LocalDate getLocalDate() {
        return matchVo.getLocalDate();
    }

    /** 下一个考勤日是否为无计划休息 */
    @Override
    public boolean isNextOffShift() {
        return nextOffShift;
    }

    /** 下一班次首个必签点(UTC) */
    @Override
    public LocalDateTime getNextMustSignFirst() {
        return nextMustSignFirst;
    }
}
