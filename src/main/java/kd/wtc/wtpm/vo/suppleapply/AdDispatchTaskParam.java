/*
 * Plain parameter object for a dispatched bill job: which class runs it, for which bill type and
 * operation, over which ids and dates, and whether it runs synchronously and should generate sign
 * cards.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;
import java.util.Set;

import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Parameter of a dispatched bill job. dataIds are bill ids, or attendance-person ids for opType "card_match".
 */
public class AdDispatchTaskParam {

    private String className;
    private SignCardBillTypeEnum billType;
    private String opType;
    /**
     * Null until set. The same set holds either kind of id, so a reader must check opType to know
     * which kind it holds.
     */
    private Set<Long> dataIds;
    private boolean sync;
    private boolean needGenSignCard;
    /**
     * A date range with no ordering check between start and end; either end stays null until set.
     */
    private Date startDate;
    private Date endDate;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public SignCardBillTypeEnum getBillType() {
        return billType;
    }

    public void setBillType(SignCardBillTypeEnum billType) {
        this.billType = billType;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isNeedGenSignCard() {
        return needGenSignCard;
    }

    public void setNeedGenSignCard(boolean needGenSignCard) {
        this.needGenSignCard = needGenSignCard;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
