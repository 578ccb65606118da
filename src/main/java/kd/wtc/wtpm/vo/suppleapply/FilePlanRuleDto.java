package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The supplementary rule of an attendance file on a hire (entryFlag true) or leave day; the plan
 * id the callers pass along is not kept, as nothing reads it.
 */
public class FilePlanRuleDto {

    private final Date date;
    private final DynamicObject attFile;
    private final long ruleId;
    private final boolean entryFlag;

    public FilePlanRuleDto(Date date, DynamicObject attFile, long planId, long ruleId, boolean entryFlag) {
        this.date = date;
        this.attFile = attFile;
        this.ruleId = ruleId;
        this.entryFlag = entryFlag;
    }

    public Date getDate() {
        return date;
    }

    public DynamicObject getAttFile() {
        return attFile;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public boolean getEntryFlag() {
        return entryFlag;
    }
}
