/*
 * Plain record of one exception detail: the evaluation date, the file, an exception code with its
 * text, and the supplementary work time.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

/**
 * One exception detail of a bill-apply task; attFileId is the file BO id.
 */
public class BillExDetailVo {

    private Date evaDate;
    private Long attFileId;
    private String exCode;
    private String exInfo;
    /**
     * Primitive int, so a detail built without setting it reports 0 rather than null.
     */
    private int suppleWorkTime;

    public Date getEvaDate() {
        return evaDate;
    }

    public void setEvaDate(Date evaDate) {
        this.evaDate = evaDate;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public String getExCode() {
        return exCode;
    }

    public void setExCode(String exCode) {
        this.exCode = exCode;
    }

    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    public int getSuppleWorkTime() {
        return suppleWorkTime;
    }

    public void setSuppleWorkTime(int suppleWorkTime) {
        this.suppleWorkTime = suppleWorkTime;
    }
}
