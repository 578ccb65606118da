/*
 * Mutable holder that pairs a quota pool object with the sign date, count, no-limit flag and entry
 * id it applies to. Three constructors cover the usual starting points, and the rest is filled
 * through setters.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A quota pool together with the sign date and count it is used for.
 */
public class SupQuotaPoolVo {

    private DynamicObject supQuotaPool;
    private Date signDate;
    private int count;
    private boolean notSetCountLimit;
    private Long entryId;

    /**
     * Each constructor leaves count at 0, notSetCountLimit false and entryId null. Only the pool
     * is set, plus the sign date in the two-argument form.
     */
    public SupQuotaPoolVo() {
    }

    public SupQuotaPoolVo(DynamicObject supQuotaPool) {
        this.supQuotaPool = supQuotaPool;
    }

    public SupQuotaPoolVo(DynamicObject supQuotaPool, Date signDate) {
        this.supQuotaPool = supQuotaPool;
        this.signDate = signDate;
    }

    public DynamicObject getSupQuotaPool() {
        return supQuotaPool;
    }

    public void setSupQuotaPool(DynamicObject supQuotaPool) {
        this.supQuotaPool = supQuotaPool;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isNotSetCountLimit() {
        return notSetCountLimit;
    }

    public void setNotSetCountLimit(boolean notSetCountLimit) {
        this.notSetCountLimit = notSetCountLimit;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}
