/*
 * For each remaining record, finds the plan assignment of its file that covers the shift belong
 * date, then the plan version valid on that date, and stores it on the record for later services.
 * init loads the assignments and plan versions for all files at once over the bill's maximum date
 * range. check then only looks them up in memory, and a record with no matching assignment or
 * version gets the no-plan error.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 获取档案关联方案：归属日期的方案分配及该日有效的方案版本，没有方案时不通过
 */
public class AttFilePlanCheckService extends AbstractSupSignCheckService {

    /**
     * Starts true and is only set to false by a failing record.
     */
    private boolean checkResult = true;

    /**
     * Empty until init loads it, so a lookup before loading or for an unknown file returns null
     * rather than throwing.
     */
    private Map<Long, List<DynamicObject>> attFilePlanMap = Collections.emptyMap();

    private Map<Long, List<DynamicObject>> planMap = Collections.emptyMap();

    public AttFilePlanCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        // A non-null list means init has already run, so the data is loaded once per service
        // instance.
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        // With no remaining records nothing is queried and both maps stay empty.
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        attFilePlanMap = SupSignHisHelper.getAttFilePlanHis(attFileBoIdList,
                ctx.getBillMaxDateRange().item1, ctx.getBillMaxDateRange().item2);
        // Plan ids come from the "ad" reference of every assignment row across all files,
        // collected into a set so each plan is queried once.
        Set<Long> planIds = attFilePlanMap.values().stream().flatMap(List::stream)
                .map(dy -> SignCardCommonService.getObjectId(dy, "ad")).collect(Collectors.toSet());
        if (!planIds.isEmpty()) {
            planMap = SupSignHisHelper.getPlanHis(planIds, ctx.getBillMaxDateRange().item1, ctx.getBillMaxDateRange().item2);
        }
    }

    @Override
    public boolean check() {
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject plan = null;
            // Two lookups are chained: the assignment row valid on the date gives the plan id, and
            // that id selects the plan's versions.
            DynamicObject attFilePlan = SignCardCommonService.getDyDate(
                    attFilePlanMap.get(adCheckVo.getAttFileId()), adCheckVo.getShiftBelongDate(), false);
            if (attFilePlan != null) {
                plan = SignCardCommonService.getDyDate(planMap.get(SignCardCommonService.getObjectId(attFilePlan, "ad")),
                        adCheckVo.getShiftBelongDate(), true);
            }
            // Covers both a missing assignment and a missing plan version, so both cases give the
            // same message with the belong date.
            if (plan == null) {
                setErrorMsg(adCheckVo, SupSignKDString.noPlan(), date2Str(adCheckVo.getShiftBelongDate()));
                checkResult = false;
            } else {
                adCheckVo.setAdPlanDy(plan);
            }
        }
        return checkResult;
    }
}
