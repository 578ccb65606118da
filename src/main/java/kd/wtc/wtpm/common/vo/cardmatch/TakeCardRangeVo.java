/*
 * Holds up to four start/end pairs that describe how two neighbouring days share a take-card
 * window. Nothing is derived or checked here. Each pair is set by the caller, and a pair that a
 * case does not need keeps its null default, so readers must treat null as absent.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDateTime;

/**
 * Shared take-card window (UTC) of two neighbouring days: the intersection, the neighbouring days'
 * own pieces and the current day's outer piece. Pieces not needed stay null.
 */
public class TakeCardRangeVo {

    /**
     * Intersection bounds; like every pair here, they stay null until a caller sets them.
     */
    private LocalDateTime rangeStart;
    private LocalDateTime rangeEnd;
    /**
     * Pieces that belong only to the previous day or only to the next day, held beside the shared
     * intersection.
     */
    private LocalDateTime preRangeStart;
    private LocalDateTime preRangeEnd;
    private LocalDateTime nextRangeStart;
    private LocalDateTime nextRangeEnd;
    private LocalDateTime rangeOutStart;
    private LocalDateTime rangeOutEnd;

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

    public LocalDateTime getPreRangeStart() {
        return preRangeStart;
    }

    public void setPreRangeStart(LocalDateTime preRangeStart) {
        this.preRangeStart = preRangeStart;
    }

    public void setPreRangeEnd(LocalDateTime preRangeEnd) {
        this.preRangeEnd = preRangeEnd;
    }

    public LocalDateTime getNextRangeStart() {
        return nextRangeStart;
    }

    public void setNextRangeStart(LocalDateTime nextRangeStart) {
        this.nextRangeStart = nextRangeStart;
    }

    public LocalDateTime getNextRangeEnd() {
        return nextRangeEnd;
    }

    public void setNextRangeEnd(LocalDateTime nextRangeEnd) {
        this.nextRangeEnd = nextRangeEnd;
    }

    public void setRangeOutStart(LocalDateTime rangeOutStart) {
        this.rangeOutStart = rangeOutStart;
    }

    public void setRangeOutEnd(LocalDateTime rangeOutEnd) {
        this.rangeOutEnd = rangeOutEnd;
    }
}
