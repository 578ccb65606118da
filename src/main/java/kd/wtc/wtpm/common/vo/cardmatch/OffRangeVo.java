/*
 * Carries the start and end of an off day's take-card window; the class sets no rule on their
 * order and computes nothing from them.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDateTime;

/**
 * Take-card window (UTC) of a non-plan off day.
 */
public class OffRangeVo {

    private LocalDateTime rangeStart;
    private LocalDateTime rangeEnd;

    public LocalDateTime getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(LocalDateTime rangeStart) {
        this.rangeStart = rangeStart;
    }

    public LocalDateTime getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(LocalDateTime rangeEnd) {
        this.rangeEnd = rangeEnd;
    }
}
