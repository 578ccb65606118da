/*
 * Immutable value describing the count limit for one check: every field is final and set once in
 * the constructor, and only getters follow.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The count limit that applies to a record: the rule's or one reason's setting over a time scope.
 * allowAbove is "1"/"0"; limitType "A" is the whole rule, "B" per reason.
 */
public class CountSetCheckVo {

    private final int count;
    private final int aboveCount;
    /**
     * Kept as the raw string, so callers compare it with "1" or "0" by equals, not as a boolean.
     */
    private final String allowAbove;
    private final String limitType;
    private final DynamicObject reasonDy;
    private final String timeScope;
    /**
     * The scope dates are stored as given; nothing checks that begin precedes end or that they
     * match timeScope.
     */
    private final Date timeScopeBegin;
    private final Date timeScopeEnd;

    public CountSetCheckVo(int count, int aboveCount, String allowAbove, String limitType, DynamicObject reasonDy,
                           String timeScope, Date timeScopeBegin, Date timeScopeEnd) {
        this.count = count;
        this.aboveCount = aboveCount;
        this.allowAbove = allowAbove;
        this.limitType = limitType;
        this.reasonDy = reasonDy;
        this.timeScope = timeScope;
        this.timeScopeBegin = timeScopeBegin;
        this.timeScopeEnd = timeScopeEnd;
    }

    public int getCount() {
        return count;
    }

    public int getAboveCount() {
        return aboveCount;
    }

    public String getAllowAbove() {
        return allowAbove;
    }

    public String getLimitType() {
        return limitType;
    }

    public DynamicObject getReasonDy() {
        return reasonDy;
    }

    /**
     * Returns null when no reason object was given; otherwise it reads the "id" property. The null
     * check avoids an exception for limits built without a reason.
     */
    public Long getReasonId() {
        return reasonDy == null ? null : reasonDy.getLong("id");
    }

    public String getTimeScope() {
        return timeScope;
    }

    public Date getTimeScopeBegin() {
        return timeScopeBegin;
    }

    public Date getTimeScopeEnd() {
        return timeScopeEnd;
    }
}
