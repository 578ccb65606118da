// Stand-in for the attendance base library's rule-engine output: the rule chosen for a plan, file and date (null rule: none).
package kd.wtc.wtbs.common.model.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanRuleEngineOutParam {

    private DynamicObject rule;
    private Date date;
    private DynamicObject attFileDy;
    private DynamicObject plan;

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public DynamicObject getAttFileDy() {
        return attFileDy;
    }

    public void setAttFileDy(DynamicObject attFileDy) {
        this.attFileDy = attFileDy;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public void setPlan(DynamicObject plan) {
        this.plan = plan;
    }
}
