/*
 * Looks up the rule for each remaining record from the plan set by AttFilePlanCheckService, the
 * file id and the shift belong date, and stores the rule on the record. It never fails a record,
 * which leaves a missing rule to RuleCheckService.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 方案取规则：方案直接指定的规则，或规则引擎按档案、班次算出的规则
 */
public class PlanCheckService extends AbstractSupSignCheckService {

    public PlanCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
    }

    @Override
    public boolean check() {
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Optional<DynamicObject> rule = SupSignService.getRuleByPlan(adCheckVo.getAttFileId(),
                    adCheckVo.getAdPlanDy(), adCheckVo.getShiftBelongDate());
            // An empty result leaves the record's rule unset here.
            rule.ifPresent(adCheckVo::setAdRuleDy);
        }
        // Always true, since this step only fills in data.
        return true;
    }
}
