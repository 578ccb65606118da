/*
 * Read-through view of one person's match day (MatchVo) handed to the intersection extension
 * event: the person and the day. The two values the caller also computes (whether the next
 * attendance day is an unplanned rest day, the next shift's first must-sign time in UTC) are
 * taken but not kept, as MatchVoExt declares no way to read them.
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

    public MatchVoExtImpl(MatchVo matchVo, boolean nextOffShift, LocalDateTime nextMustSignFirst) {
        this.matchVo = matchVo;
    }

    @Override
    public Long getAttPersonId() {
        return matchVo.getAttPersonId();
    }

    @Override
    public LocalDate getLocalDate() {
        return matchVo.getLocalDate();
    }
}
