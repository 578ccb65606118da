package kd.wtc.wtpm.vo.mobile.suppleapply;

/**
 * Remaining supplementary-sign times of a person on a date, with the quota text shown on mobile.
 */
public class MultipleCountLimitVo {

    private int remainCount;
    private String countLimitDesc;

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public String getCountLimitDesc() {
        return countLimitDesc;
    }

    public void setCountLimitDesc(String countLimitDesc) {
        this.countLimitDesc = countLimitDesc;
    }
}
