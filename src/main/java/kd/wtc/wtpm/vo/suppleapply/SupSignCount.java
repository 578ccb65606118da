package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

/**
 * One counted supplementary sign. attFileId is the file BO id; applyReason the reason id, 0 when none.
 */
public class SupSignCount {

    private Long attFileId;
    private long applyReason;
    private Date signDate;
    private int count;

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public long getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(long applyReason) {
        this.applyReason = applyReason;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
