// Stand-in for the attendance base library's plan rule engine: the first matching setup row of the plan yields the rule version valid on the date.
package kd.wtc.wtbs.business.web.applybill.ruleengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;

public class PlanRuleEngineService implements IPlanRuleEngineService {

    /** The rule (history) entity of the supplementary-sign scene. */
    public static final String SUPPLE_RULE_ENTITY = "wtp_supplerule";

    private static final PlanRuleEngineService INSTANCE = new PlanRuleEngineService();

    public static PlanRuleEngineService getInstance() {
        return INSTANCE;
    }

    @Override
    public List<PlanRuleEngineOutParam> batchCallRuleEngine(PlanSceneEnum scene, List<PlanRuleEngineInParam> in) {
        List<PlanRuleEngineOutParam> result = new ArrayList<>(in == null ? 0 : in.size());
        if (in == null) {
            return result;
        }
        for (PlanRuleEngineInParam param : in) {
            PlanRuleEngineOutParam out = new PlanRuleEngineOutParam();
            out.setDate(param.getDate());
            out.setPlan(param.getPlan());
            out.setAttFileDy(param.getAttFile());
            out.setRule(scene == PlanSceneEnum.AD ? evaluate(param) : null);
            result.add(out);
        }
        return result;
    }

    private static DynamicObject evaluate(PlanRuleEngineInParam param) {
        if (param.getPlan() == null || param.getDate() == null) {
            return null;
        }
        long shiftId = param.getShift() == null || param.getShift().getId() == null ? 0L : param.getShift().getId();
        long orgId = WTCDynamicObjectUtils.getBaseDataId(param.getAttFile(), "org");
        for (DynamicObject setup : PlanRuleEngineHelper.getPolicyByPlanIds(Collections.singleton(param.getPlan().getLong("id")))) {
            long setupShift = WTCDynamicObjectUtils.getBaseDataId(setup, "shift");
            long setupOrg = WTCDynamicObjectUtils.getBaseDataId(setup, "org");
            if (setupShift != 0L && setupShift != shiftId || setupOrg != 0L && setupOrg != orgId) {
                continue;
            }
            return ruleVersion(WTCDynamicObjectUtils.getBaseDataId(setup, "rule"), param);
        }
        return null;
    }

    /** The valid version of the rule on the date, as a copy; null when it has none. */
    private static DynamicObject ruleVersion(long ruleBoId, PlanRuleEngineInParam param) {
        QFilter filter = new QFilter("boid", "=", ruleBoId)
                .and(WTCHisServiceHelper.dataStatusValidQFilter())
                .and(WTCHisServiceHelper.isCurrentVersion(false))
                .and(AttFileQueryHelper.getDateQFilter(param.getDate(), param.getDate(), true));
        return MemoryStore.rows(SUPPLE_RULE_ENTITY).stream().filter(filter::test).findFirst().map(DynamicObject::copy).orElse(null);
    }
}
