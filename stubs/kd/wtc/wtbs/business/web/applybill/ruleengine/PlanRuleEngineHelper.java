// Stand-in for the attendance base library's rule-engine setup access: the stored setup rows of plan versions.
package kd.wtc.wtbs.business.web.applybill.ruleengine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Setup rows (wtp_planruleengine): planid (plan version id), seq (int, tried in ascending order),
 * rule (ref → rule BO of the scene), and optional conditions shift (ref → shift id) and org (ref →
 * the file's org); an empty condition matches anything.
 */
public class PlanRuleEngineHelper {

    public static final String PLAN_RULE_ENGINE_ENTITY = "wtp_planruleengine";

    private PlanRuleEngineHelper() {
    }

    /** Copies of the setup rows of these plan versions, by seq; empty when none. */
    public static List<DynamicObject> getPolicyByPlanIds(Set<Long> planVersionIds) {
        if (planVersionIds == null || planVersionIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return MemoryStore.rows(PLAN_RULE_ENGINE_ENTITY).stream()
                .filter(row -> planVersionIds.contains(row.getLong("planid")))
                .sorted(Comparator.comparingInt(row -> row.getInt("seq")))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }
}
