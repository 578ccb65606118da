/*
 * Plain bean for one exception-log row of a card-match run, holding its task, file, organization,
 * match date, description and type. The boxed ids and the date stay null until set. type is a
 * primitive int that defaults to 0, so a row whose type is never set counts as an error.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;

/**
 * One exception-log row of a card-match run; type 0 is an error, 1 a warning.
 */
public class ExLogVo {

    private Long matchTaskId;
    private Long attFileId;
    private Date matchDate;
    private Long orgId;
    private String desc;
    private int type;

    public Long getMatchTaskId() {
        return matchTaskId;
    }

    public void setMatchTaskId(Long matchTaskId) {
        this.matchTaskId = matchTaskId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
