// Stand-in for the attendance base library's plan rule-engine interface.
package kd.wtc.wtbs.business.web.applybill.ruleengine;

import java.util.List;

import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;

public interface IPlanRuleEngineService {

    /** One output per input, in input order. */
    List<PlanRuleEngineOutParam> batchCallRuleEngine(PlanSceneEnum scene, List<PlanRuleEngineInParam> in);
}
