/*
 * Resolves the supplementary sign-card rules that apply to an attendance file on a given date, and
 * builds the texts shown for them: policy HTML, and per-entry count descriptions from quota pools.
 * Each lookup chains through the previous one. getAttFilePlan finds the file's plan assignment,
 * getPlan loads the plan version, getRule picks a rule either fixed on the plan or chosen by the
 * rule engine, and the reason/policy methods read that rule's entry rows. Count descriptions come
 * either from live quota pools computed by AdCheckService or from saved pool snapshots of a bill,
 * and both paths feed the same formatter. The class also holds form helpers for ids, the
 * future-sign switch and date pickers.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.applybill.ruleengine.IPlanRuleEngineService;
import kd.wtc.wtbs.business.web.applybill.ruleengine.PlanRuleEngineHelper;
import kd.wtc.wtbs.business.web.applybill.ruleengine.PlanRuleEngineService;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.IAttFileScheduleSrevice;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.param.WTCParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.common.config.ConfigName;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.MonthEnum;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.TimeRangeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.SupQuotaPoolVo;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * 补签相关服务
 */
public class SupSignService {

    /**
     * Only static methods are exposed, so the class is never instantiated.
     */
    private SupSignService(){}
    private static final Log LOG = LogFactory.getLog(SupSignService.class);

    /**
     * 根据人员档案id获取当前人员计划
     *
     * @param attFileBoId 人员档案boId
     * @return 人员计划数据包
     */
    public static List<DynamicObject> getAttFilePlan(long attFileBoId) {
        // A zero boId means no file is selected, so no history query is issued.
        if (attFileBoId == 0) {
            return Collections.emptyList();
        }
        // Without a date range the helper returns every plan-assignment version of the file, keyed
        // by the boId that was passed in.
        Map<Long, List<DynamicObject>> attFilePlanMap = SupSignHisHelper.getAttFilePlanHis(Lists.newArrayList(attFileBoId));
        return attFilePlanMap.get(attFileBoId);
    }

    /**
     * 根据人员档案id获取当前人员计划
     *
     * @param attFileBoId 人员档案boId
     * @param signDate    待确定的签卡日期
     * @return 人员计划数据包
     */
    public static Optional<DynamicObject> getAttFilePlan(long attFileBoId, Date signDate) {
        if (attFileBoId == 0) {
            return Optional.empty();
        }
        // Start and end are both signDate, so only assignment versions valid on that single day
        // come back; the first one is taken as the answer.
        Map<Long, List<DynamicObject>> attFilePlanMap = SupSignHisHelper.getAttFilePlanHis(Lists.newArrayList(attFileBoId), signDate, signDate);
        List<DynamicObject> planList = attFilePlanMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(planList)) {
            return Optional.empty();
        }
        return Optional.of(planList.get(0));
    }

    /**
     * 根据人员档案获取人员计划
     * <p>
     * 这个方法的入参是boId，意味着底层需要再次去查询人员档案
     *
     * @param attFileBoId 人员档案id
     * @return 计划信息
     */
    public static Map<Long, List<DynamicObject>> getPlan(long attFileBoId) {
        if (attFileBoId == 0) {
            return Collections.emptyMap();
        }
        // Each assignment row carries the plan id under "ad.id" and its own validity window. For
        // every plan, those windows decide which plan versions are fetched.
        List<DynamicObject> attFilePlanList = getAttFilePlan(attFileBoId);
        if (!CollectionUtils.isEmpty(attFilePlanList)) {
            Map<Long, Tuple<Date, Date>> planDateRangeMap = Maps.newHashMapWithExpectedSize(attFilePlanList.size());
            for (DynamicObject attFilePlanDy : attFilePlanList) {
                // If two assignment rows point at the same plan, put keeps the later row's window.
                planDateRangeMap.put(attFilePlanDy.getLong("ad.id"), new Tuple<>(attFilePlanDy.getDate("startdate"), attFilePlanDy.getDate("enddate")));
            }
            // The result is keyed by plan id, with that plan's versions inside each window.
            return SupSignHisHelper.getPlanHis(planDateRangeMap);
        }
        return Collections.emptyMap();
    }

    /**
     * 根据人员档案获取人员计划
     *
     * @param attFileBoId 人员档案boId
     * @param signDate    待确定的签卡日期
     * @return 人员计划数据包
     */
    public static Optional<DynamicObject> getPlan(long attFileBoId, Date signDate) {
        if (attFileBoId == 0) {
            return Optional.empty();
        }
        // The two steps must run in this order: the assignment valid on signDate gives the plan
        // id, and only then can the plan version valid on that same day be looked up.
        Optional<DynamicObject> attFilePlanOptional = getAttFilePlan(attFileBoId, signDate);
        if (!attFilePlanOptional.isPresent()) {
            return Optional.empty();
        }
        // The plan reference on the assignment row is read through the shared helper, not through
        // the "ad.id" path used in getPlan(long).
        long adPlanId = SignCardCommonService.getObjectId(attFilePlanOptional.get(), "ad");
        Map<Long, List<DynamicObject>> planHisMap = SupSignHisHelper.getPlanHis(Lists.newArrayList(adPlanId), signDate, signDate);
        List<DynamicObject> planList = planHisMap.get(adPlanId);
        if (CollectionUtils.isEmpty(planList)) {
            return Optional.empty();
        }
        return Optional.of(planList.get(0));
    }

    /**
     * 根据人员档案id,签卡日期获取规则
     *
     * @param attFileBoId 人员档案boId
     * @param signDate 签卡日期
     * @return  规则
     */
    public static Optional<DynamicObject> getRule(long attFileBoId,Date signDate){
        // Both a file and a date are required; either one missing ends the chain before any query.
        if (attFileBoId == 0 || signDate == null){
            return Optional.empty();
        }
        Optional<DynamicObject> planOptional = getPlan(attFileBoId, signDate);
        if (!planOptional.isPresent()){
            return Optional.empty();
        }
        DynamicObject planDy = planOptional.get();
        // The plan version found for the date decides whether the rule is fixed or comes from the
        // engine.
        return getRuleByPlan(attFileBoId,planDy,signDate);
    }

    /**
     * 根据人员档案id，签卡日期、计划获取规则
     *
     * @param attFileBoId 人员档案id
     * @param planDy 计划信息
     * @param signDate 签卡日期
     * @return 规则
     */
    public static Optional<DynamicObject> getRuleByPlan(long attFileBoId,
        DynamicObject planDy, Date signDate) {
        // A ruletype of "1" means the plan names its rule directly; any other value falls through
        // to the rule engine branch below.
        String ruleType = planDy.getString("ruletype");
        // 计划直接指定的补签规则
        if ("1".equals(ruleType)) {
            DynamicObject supRuleDy = planDy.getDynamicObject("rule");
            if(supRuleDy == null){
                return Optional.empty();
            }
            Long  ruleId =  (Long)supRuleDy.getPkValue();
            // The directly named rule is re-read as the version valid on signDate, so an older or
            // newer rule version is never returned for that day.
            Map<Long, List<DynamicObject>> ruleMap = SupSignHisHelper.querySuppleRuleHis(Lists.newArrayList(ruleId), signDate, signDate);
            List<DynamicObject> ruleList = ruleMap.get(ruleId);
            if (CollectionUtils.isEmpty(ruleList)) {
                return Optional.empty();
            }
            return Optional.of(ruleList.get(0));
        }
        //规则引擎
        AttFileQueryParam attFileQueryParam=new AttFileQueryParam();
        attFileQueryParam.setBoId(attFileBoId);
        attFileQueryParam.setStartDate(signDate);
        attFileQueryParam.setEndDate(signDate);
        // Authority checks are off, the query is not limited to the current version, and no status
        // filter applies. The file row valid on signDate is therefore found even if it is no
        // longer current.
        attFileQueryParam.setAuthCheck(false);
        attFileQueryParam.setBeCurrent(false);
        attFileQueryParam.setAttStatus(null);

        List<DynamicObject> attFileList=SupSignHelper.queryAttFile(attFileQueryParam);
        if(!CollectionUtils.isEmpty(attFileList)){
            DynamicObject attFileDy=attFileList.get(0);
            // Shifts are requested for the first returned file row's boid over the single sign day;
            // the engine input uses them to attach that day's shift.
            DutyShiftResponse dutyShiftResponse= EvaluationServiceHelper.getDutyShiftsByAttFileBoId(Lists.newArrayList(attFileDy.getLong(("boid"))),signDate,signDate);
            PlanRuleEngineInParam inParam = getPlanRuleEngineParam(signDate, attFileList, dutyShiftResponse, planDy);
            IPlanRuleEngineService planRuleEngineService=PlanRuleEngineService.getInstance();
            // A single input goes in under the AD scene, so the first output is the one that
            // belongs to this file and date. A null rule from the engine becomes an empty result.
            List<PlanRuleEngineOutParam> outParamList=planRuleEngineService.batchCallRuleEngine(PlanSceneEnum.AD, Lists.newArrayList(inParam));
            PlanRuleEngineOutParam outParam=outParamList.get(0);
            DynamicObject rule = outParam.getRule();
            if(rule == null){
                return Optional.empty();
            }
            return Optional.of(rule);
        }
        return  Optional.empty();
    }

    /**
     * Builds the rule-engine input for one day: the date, the file version chosen for it, the
     * plan, and the shift current on that day if one exists.
     */
    private static PlanRuleEngineInParam getPlanRuleEngineParam(Date signDate, List<DynamicObject> attFileList, DutyShiftResponse dutyShiftResponse, DynamicObject planDy) {
        PlanRuleEngineInParam inParam = new PlanRuleEngineInParam();
        inParam.setDate(signDate);
        if (!CollectionUtils.isEmpty(attFileList)) {
            // Picks from the queried file versions the one that applies to signDate; its boid is
            // also the key used to look up the shift.
            DynamicObject attFileDy = SignCardCommonService.getDyDate(attFileList, signDate, true);
            inParam.setAttFile(attFileDy);
            Optional<Shift> optionalShift = dutyShiftResponse.getCurrShiftHis(attFileDy.getLong("boid"), signDate);
            // A day without a shift still produces a valid input, only without the shift set.
            if (optionalShift.isPresent()) {
                inParam.setShift(optionalShift.get());
            }
            inParam.setPlan(planDy);
        }
        return inParam;
    }

    /**
     * 根据人员档案获取补签原因 针对一天获取
     *
     * @param attFileBoId 人员档案id
     * @param signDate    签卡日期
     * @return 补签原因策略
     */
    public static Optional<DynamicObjectCollection> getSupSignReasonColl(long attFileBoId, Date signDate) {
        // Each row of the rule's "entryentity" pairs a reason with an attendance policy, as the
        // two methods below read them. An empty collection is reported as empty rather than as an
        // empty list.
        if (signDate == null) {
            return Optional.empty();
        }
        Optional<DynamicObject> optionalRule = getRule(attFileBoId, signDate);
        if (!optionalRule.isPresent()) {
            return Optional.empty();
        }
        DynamicObject ruleDy = optionalRule.get();
        DynamicObjectCollection reasonPolicyColl = ruleDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(reasonPolicyColl)) {
            return Optional.empty();
        }
        return Optional.of(reasonPolicyColl);
    }

    /**
     * 根据人员档案获取补签原因 针对一天获取
     *
     * @param attFileBoId 人员档案id
     * @param signDate    签卡日期
     * @return 补签原因
     */
    public static Optional<List<DynamicObject>> getSupSignReason(long attFileBoId, Date signDate) {
        // Unlike getSupSignReasonColl, a zero file id is rejected here too, before the rule chain
        // runs.
        if (signDate == null || attFileBoId == 0) {
            return Optional.empty();
        }

        Optional<DynamicObjectCollection> optional = getSupSignReasonColl(attFileBoId, signDate);
        if(!optional.isPresent()){
            return Optional.empty();
        }
        DynamicObjectCollection reasonPolicyColl = optional.get();
        // One reason object is produced per rule row, in row order, so the list keeps the rule's
        // configured order.
        List<DynamicObject> reasonList = reasonPolicyColl.stream()
            .map(reasonPolicyDy -> reasonPolicyDy.getDynamicObject("reason"))
            .collect(Collectors.toList());
        return Optional.of(reasonList);
    }

    /**
     * 根据人员档案,签卡原因,签卡日期获取考勤政策
     *
     * @param attFileBoId 人员档案id
     * @param reasonId    补签原因id
     * @param signDate    签卡日期
     * @return 考勤政策
     */
    public static Optional<Long> getPolicyByReason(long attFileBoId, long reasonId, Date signDate) {
        // The file-id check is left to getRule, which returns empty for a zero id.
        Optional<DynamicObjectCollection> optional = getSupSignReasonColl(attFileBoId, signDate);
        if(!optional.isPresent()){
            return Optional.empty();
        }
        DynamicObjectCollection reasonPolicyColl = optional.get();
        // The first row whose reason id equals reasonId wins. If the same reason appears twice,
        // the later rows' policies are ignored.
        Optional<DynamicObject> policyOptional = reasonPolicyColl.stream().filter(reasonPolicyDy -> reasonId == reasonPolicyDy.getLong("reason.id")).findFirst();
        if(!policyOptional.isPresent()){
            return Optional.empty();
        }
        DynamicObject reasonPolicyDy = policyOptional.get();
        // The id of the row's "attpolicy" reference is returned, not the policy object;
        // getPolicyContent turns ids into text.
        long policyId = SignCardCommonService.getObjectId(reasonPolicyDy,"attpolicy");
        return Optional.of(policyId);
    }

    /**
     * 根据补签原因和户政策组装
     * @param  reasonPolicyMap 原因-政策映射
     * @return 考勤政策
     */
    public static Optional<String> getPolicyContent(Map<String,Long> reasonPolicyMap){
        // Builds one HTML block per map entry: a bold 14px heading with the key and a colon, then
        // that policy's "content". Blocks are separated by a dashed horizontal rule.
        StringBuilder policyContent=new StringBuilder();
        Collection<Long> policyIdSet = reasonPolicyMap.values();
        DynamicObject[] policyDyArr = SupSignHelper.queryAttPolicyById(policyIdSet);
        // Policies are loaded once for all ids and indexed by id, so entries that share a policy
        // reuse the same row.
        Map<Long,DynamicObject> policyDyMap = Arrays.stream(policyDyArr)
                .collect(Collectors.toMap(item->item.getLong("id"), Function.identity()));
        int index=0;
        for(Map.Entry<String,Long> entry : reasonPolicyMap.entrySet()){
            DynamicObject policyDy = policyDyMap.get(entry.getValue());
            // Entries whose policy id was not found are skipped. index counts only written blocks,
            // so a dashed separator never comes before the first block. For example, with entries
            // A, B and C where B is missing, the output is A, a separator, then C.
            if(policyDy != null){
                if(index > 0){
                    policyContent.append("<hr style=\"border-style: dashed;\">");
                }
                policyContent.append("<p><strong><span style=\"font-size: 14px;color: #212121;\">").append(entry.getKey()).append(':').append("</span></strong></p><p></p>");
                String content = policyDy.getString("content");
                policyContent.append(content);
                policyContent.append("</br><p></p>");
                index++;
            }
        }
        // If no policy was found, the result is empty, not an empty string.
        if(policyContent.length() > 0){
            return Optional.of(policyContent.toString());

        }
        return Optional.empty();
    }

    /**
     * 构建考勤政策组合
     * @param policyIdSet 人员策略id
     * @return 考勤政策
     */
    public static Optional<String> getPolicyContent(Collection<Long> policyIdSet) {
        // Joins the "content" of the loaded policies in query order, with "</br>" between them.
        // Unlike the map overload, it returns a present Optional even when nothing was found,
        // holding an empty string.
        DynamicObject[] policyDyArr = SupSignHelper.queryAttPolicyById(policyIdSet);
        StringBuilder policyContent = new StringBuilder();
        if (policyDyArr != null && policyDyArr.length > 0) {
            List<DynamicObject> dynamicObjects = Arrays.asList(policyDyArr);

            Iterator<DynamicObject> iterator = dynamicObjects.iterator();
            while (iterator.hasNext()) {
                appendPolicyContent(iterator,policyContent);
            }
        }
        return Optional.of(policyContent.toString());
    }

    /**
     * Consumes one element per call; the caller's hasNext loop drives it. A policy with empty
     * content adds nothing, separator included.
     */
    private static void appendPolicyContent(Iterator<DynamicObject> iterator,StringBuilder policyContent){
        DynamicObject dy = iterator.next();
        String content = dy.getString("content");
        if(HRStringUtils.isNotEmpty(content)){
            policyContent.append(content);
            // The separator is added only while another policy follows, so the last non-empty
            // content has no trailing break. For example, two policies "a" and "b" give "a</br>b".
            if(iterator.hasNext()){
                policyContent.append("</br>");
            }
        }
    }

    @Deprecated
    public static List<String> getMultipleCountLimitList(List<AdCheckVo> adCheckVoList) {

        // Same map as getMultipleCountLimitMap, reduced to its values in insertion order, without
        // the entry-id keys.
        LinkedHashMap<Long, String> multipleCountLimitMap = getMultipleCountLimitMap(adCheckVoList);
        return Lists.newArrayList(multipleCountLimitMap.values());
    }

    /**
     * 获取次数说明
     *
     * @param adCheckVoList 校验参数列表
     * @return 次数说明
     */
    public static LinkedHashMap<Long,String> getMultipleCountLimitMap(List<AdCheckVo> adCheckVoList){
        LOG.info("SupSignService.getMultipleCountLimitList begin");
        // This call must run first: it fills the quota pool, pool sign, shift-belong date and
        // count-limit flag on each AdCheckVo under the "save" action for a self-service bill. The
        // loop below only reads those results.
        AdCheckService.initCalcAdCheckVoQuotaPool(adCheckVoList, "save",SignCardBillTypeEnum.SELF_BILL);
        List<SupQuotaPoolVo> supQuotaPoolVoList=new ArrayList<>(adCheckVoList.size());
        for (AdCheckVo adCheckVo:adCheckVoList) {
            String supQuotaPoolSign=adCheckVo.getSupQuotaPoolSign();
            // Rows with no pool sign have no quota pool to describe and are left out; if none
            // remain, an empty map is returned without formatting anything.
            if (HRStringUtils.isNotEmpty(supQuotaPoolSign)) {
                // The shift-belong date serves as the sign date; for monthly scopes it decides
                // which month name the description shows.
                SupQuotaPoolVo supQuotaPoolVo = new SupQuotaPoolVo(adCheckVo.getSupQuotaPool(),adCheckVo.getShiftBelongDate());
                supQuotaPoolVo.setNotSetCountLimit(adCheckVo.isNotSetCountLimit());
                supQuotaPoolVo.setEntryId(adCheckVo.getEntryId());
                supQuotaPoolVoList.add(supQuotaPoolVo);
            }
        }
        if(!CollectionUtils.isEmpty(supQuotaPoolVoList)){
            return getCountLimitExplainMap(supQuotaPoolVoList);
        }
        return new LinkedHashMap<>(0);
    }


    /**
     * Counts records whose sign date lies in [beginDate, endDate], with both ends inclusive. A
     * nonzero reasonId also requires a matching apply reason; zero counts all reasons. For
     * example, dates on the 1st, 5th and 10th with a range from the 5th to the 10th give 2.
     */
    public static long getWaySupSingCount(List<SupSignCount> waySupSignCountList,Date beginDate,Date endDate,long reasonId){
        if(CollectionUtils.isEmpty(waySupSignCountList)){
            return 0L;
        }
        if (reasonId != 0L){
            return waySupSignCountList.stream()
                    .filter(dy -> {
                        Date signDate = dy.getSignDate();
                        return dy.getApplyReason() == reasonId && signDate.compareTo(beginDate) >= 0 && signDate.compareTo(endDate) <= 0;
                    }).count();
        }
        return waySupSignCountList.stream()
                .filter(dy -> {
                    Date signDate = dy.getSignDate();
                    return signDate.compareTo(beginDate) >= 0 && signDate.compareTo(endDate) <= 0;
                }).count();
    }

    /**
     * 从补签快照中获取次数描述信息
     *
     * @param billDy 单据信息
     * @return 次数描述信息
     */
    public static LinkedHashMap<Long,String> getMultipleCountLimitListFromSnap(DynamicObject billDy){
        long billId=billDy.getLong("id");
        // Rebuilds count descriptions from the pool snapshots stored for this bill, so the text
        // reflects the counts saved with the bill rather than the live pool.
        DynamicObject[] adPoolSnapArr=SupSignHelper.loadAdPoolSnapByBillIds(Lists.newArrayList(billId));
        List<SupQuotaPoolVo> supQuotaPoolVoList=new ArrayList<>(adPoolSnapArr.length);
        for(DynamicObject adPoolSnapDy:adPoolSnapArr){
            SupQuotaPoolVo supQuotaPoolVo=new SupQuotaPoolVo();
            supQuotaPoolVo.setSupQuotaPool(adPoolSnapDy);
            // The snapshot keeps no sign date, so the start of its time scope stands in for it;
            // for monthly scopes that start date decides the month name.
            supQuotaPoolVo.setSignDate(adPoolSnapDy.getDate("timescopebegin"));
            int normalUsable=adPoolSnapDy.getInt("normalusable");
            // A negative normal-usable count marks a snapshot with no count limit, which selects
            // the open-ended wording in the card-based description.
            if(normalUsable<0){
                supQuotaPoolVo.setNotSetCountLimit(true);
            }
            // The bill entry id becomes the map key, linking each description to its entry row.
            supQuotaPoolVo.setEntryId(adPoolSnapDy.getLong("billentryid"));
            supQuotaPoolVoList.add(supQuotaPoolVo);
        }
       return getCountLimitExplainMap(supQuotaPoolVoList);
    }

    /**
     * 返回次数信息
     *
     * @param supQuotaPoolVoList 实体对对象
     * @return 次数描述
     */
    @Deprecated
    private static List<String> getCountLimitExplain(List<SupQuotaPoolVo> supQuotaPoolVoList){
        // Same descriptions as getCountLimitExplainMap, without their entry-id keys.
        LinkedHashMap<Long, String> countLimitExplain = getCountLimitExplainMap(supQuotaPoolVoList);
        return Lists.newArrayList(countLimitExplain.values());
    }

    /**
     * 返回次数信息
     *
     * @param supQuotaPoolVoList 实体对对象
     * @return 次数描述
     */
    private static LinkedHashMap<Long,String> getCountLimitExplainMap(List<SupQuotaPoolVo> supQuotaPoolVoList) {
        // Insertion order follows the input list, so descriptions come out in the order the pools
        // were given. A repeated entry id keeps only the last description.
        LinkedHashMap<Long,String> countLimitDescMap = Maps.newLinkedHashMapWithExpectedSize(supQuotaPoolVoList.size());
        String countLimitDesc="";
        for(SupQuotaPoolVo poolVo:supQuotaPoolVoList){
            DynamicObject pool=poolVo.getSupQuotaPool();
            // A pool without a reason counts all sign-cards together; a pool with a reason counts
            // only that reason, and its text names the reason.
            DynamicObject reasonDy=pool.getDynamicObject("reason");
            if(reasonDy == null){
                countLimitDesc = getCountLimitDescByCard(poolVo);
            }else{
                countLimitDesc = getCountLimitDescByReason(poolVo);
            }
            // Pools whose description came out empty are not added.
            if(HRStringUtils.isNotEmpty(countLimitDesc)){
                countLimitDescMap.put(poolVo.getEntryId(),countLimitDesc);
            }
        }
        return countLimitDescMap;
    }

    /**
     * 按月/半年/人员卡/就获取签卡描述
     *
     * @param poolVo supQuotaPoolVo
     * @return 签卡次数描述
     */
    private static String getCountLimitDescByCard(SupQuotaPoolVo poolVo){
        // Picks one of several message templates. A MONTH scope is labelled with the month name of
        // signDate, and any other scope shows its formatted begin and end dates. Each template
        // then reports limit, used and remaining for normal counts, plus overflow counts when
        // allowed.
        DynamicObject supQuotaPool=poolVo.getSupQuotaPool();
        Date signDate = poolVo.getSignDate();
        String countSco=supQuotaPool.getString("timescope");
        String timeScopeBegin = WTCInteDateUtil.formatDateBySysTzAndUserFmt(supQuotaPool.getDate("timescopebegin"));
        String timeScopeEnd = WTCInteDateUtil.formatDateBySysTzAndUserFmt(supQuotaPool.getDate("timescopeend"));
        int normalUsable=supQuotaPool.getInt("normalusable");
        int normalUsed=supQuotaPool.getInt("normalused");
        int normalFreeze=supQuotaPool.getInt("normalfreeze");
        // Remaining counts below zero are shown as 0. For example, normalremain of -2 is displayed
        // as 0.
        int normalRemain=Math.max(supQuotaPool.getInt("normalremain"),0);
        int aboveUsable=supQuotaPool.getInt("aboveusable");
        int aboveUsed=supQuotaPool.getInt("aboveused");
        int aboveFreeze=supQuotaPool.getInt("abovefreeze");
        int aboveRemain=Math.max(supQuotaPool.getInt("aboveremain"),0);
        // Overflow beyond the normal limit is allowed only when "allowabove" is the string "1".
        boolean isAllowAbove = "1".equals(supQuotaPool.getString("allowabove"));
        String countLimitDesc="";

        TimeRangeEnum countScoEnum= TimeRangeEnum.of(countSco);
        if(TimeRangeEnum.MONTH == countScoEnum){
            int nowMonth= WTCDateUtils.getNowMonth(signDate);
            MonthEnum monthEnum = MonthEnum.of(nowMonth);
            if(isAllowAbove){
                if(aboveUsable > 0){
                    // Frozen counts are reported as used. For example, normalUsed 2 and
                    // normalFreeze 1 show as 3 used.
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAbove(),monthEnum.getName(),normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsable,aboveUsed + aboveFreeze,aboveRemain);
                }else{
                    // When overflow is allowed but its usable count is zero or less, the template
                    // without an overflow limit or remainder is used; only overflow used plus
                    // frozen is shown.
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAbove0(),monthEnum.getName(),normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsed + aboveFreeze);
                }
            }else{
                countLimitDesc = MessageFormat.format(SupSignKDString.countDescNotAbove(),monthEnum.getName(),normalUsable,normalUsed + normalFreeze,normalRemain);
            }
        }else{
            // The no-limit flag is checked only for non-monthly scopes. That text shows the range
            // and one total of all normal and overflow used plus frozen counts.
            if(poolVo.isNotSetCountLimit()){
                countLimitDesc = MessageFormat.format(SupSignKDString.defaultCountTip(),timeScopeBegin,timeScopeEnd,normalUsed + normalFreeze + aboveUsed + aboveFreeze);
            }else if(isAllowAbove){
                if(aboveUsable > 0){
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveRange(),timeScopeBegin,timeScopeEnd,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsable,aboveUsed + aboveFreeze,aboveRemain);
                }else{
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveRange0(),timeScopeBegin,timeScopeEnd,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsed + aboveFreeze);
                }
            }else{
                countLimitDesc = MessageFormat.format(SupSignKDString.countDescNotAboveRange(),timeScopeBegin,timeScopeEnd,normalUsable,normalUsed + normalFreeze,normalRemain);
            }
        }
        return countLimitDesc;
    }

    /**
     * 按月/半年/签卡原因获取签卡次数描述
     *
     * @param poolVo supQuotaPoolVo
     * @return 签卡次数描述
     */
    private static String getCountLimitDescByReason(SupQuotaPoolVo poolVo){
        // Mirrors getCountLimitDescByCard with the reason name added to every template. This
        // variant never reads the no-limit flag, so the limited wording is used even for pools
        // marked as having no limit.
        DynamicObject supQuotaPool=poolVo.getSupQuotaPool();
        Date signDate = poolVo.getSignDate();
        String countSco=supQuotaPool.getString("timescope");
        String timeScopeBegin = WTCInteDateUtil.formatDateBySysTzAndUserFmt(supQuotaPool.getDate("timescopebegin"));
        String timeScopeEnd = WTCInteDateUtil.formatDateBySysTzAndUserFmt(supQuotaPool.getDate("timescopeend"));
        int normalUsable=supQuotaPool.getInt("normalusable");
        int normalUsed=supQuotaPool.getInt("normalused");
        int normalFreeze=supQuotaPool.getInt("normalfreeze");
        int normalRemain=Math.max(supQuotaPool.getInt("normalremain"),0);
        boolean isAllowAbove = "1".equals(supQuotaPool.getString("allowabove"));
        int aboveUsable=supQuotaPool.getInt("aboveusable");
        int aboveUsed=supQuotaPool.getInt("aboveused");
        int aboveFreeze=supQuotaPool.getInt("abovefreeze");
        int aboveRemain=Math.max(supQuotaPool.getInt("aboveremain"),0);
        // The display name of the pool's "reason" reference is placed right after the month or
        // range in each template.
        String reasonName=SignCardCommonService.getObjectName(supQuotaPool, "reason");
        String countLimitDesc="";

        TimeRangeEnum countScoEnum= TimeRangeEnum.of(countSco);
        if(TimeRangeEnum.MONTH == countScoEnum){
            int nowMonth= WTCDateUtils.getNowMonth(signDate);
            MonthEnum monthEnum = MonthEnum.of(nowMonth);
            if(isAllowAbove){
                if(aboveUsable > 0){
                    // Overflow text with its own limit and remainder is used only when overflow is
                    // allowed and its usable count is above zero.
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveReason(),monthEnum.getName(),reasonName,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsable,aboveUsed + aboveFreeze,aboveRemain);
                }else{
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveReason0(),monthEnum.getName(),reasonName,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsed + aboveFreeze);
                }
            }else{
                countLimitDesc = MessageFormat.format(SupSignKDString.countDescNotAboveReason(),monthEnum.getName(),reasonName,normalUsable,normalUsed + normalFreeze,normalRemain);
            }
        }else{
            if(isAllowAbove){
                if(aboveUsable > 0){
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveReasonRange(),timeScopeBegin,timeScopeEnd,reasonName,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsable,aboveUsed + aboveFreeze,aboveRemain);
                }else{
                    countLimitDesc = MessageFormat.format(SupSignKDString.countDescAboveReasonRange0(),timeScopeBegin,timeScopeEnd,reasonName,normalUsable,normalUsed + normalFreeze,normalRemain,aboveUsed + aboveFreeze);
                }
            }else{
                countLimitDesc = MessageFormat.format(SupSignKDString.countDescNotAboveReasonRange(),timeScopeBegin,timeScopeEnd,reasonName,normalUsable,normalUsed + normalFreeze,normalRemain);
            }
        }
        return countLimitDesc;
    }

    /**
     * 获取补签分页默认的排序
     *
     * @return 默认排序
     */
    public static String getAdBatchListOrderBy() {
        // Newest ids come first in the paged list.
        return "id desc";
    }

    /**
     * 获取所属计划配置了规则引擎的人员档案
     *
     * @param attFileBoIds 人员档案
     * @param attFileScheduleEnum 人员排班
     * @param planEntityNumber 计划实体
     * @return 人员档案
     */
    public static Set<Long> getRuleByEngineAttFileBoIds(List<Long> attFileBoIds, AttFileScheduleEnum attFileScheduleEnum,String planEntityNumber){
        // Returns the boIds of the given files whose plan, valid under the chosen schedule type,
        // has rule-engine setup rows. Files on plans without such rows are left out.
        if(WTCCollections.isEmpty(attFileBoIds)){
            return Collections.emptySet();
        }
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();
        // 人员对应计划
        Map<Long, List<DynamicObject>> attFilePlanMap = scheduleService.queryAttFileSchedule(attFileBoIds, attFileScheduleEnum, false);
        if(WTCCollections.isEmpty(attFilePlanMap)){
            return Collections.emptySet();
        }
        //计划对应人员档案
        Map<Long, Set<Long>> planAttFileMap = Maps.newHashMapWithExpectedSize(attFilePlanMap.size());
        // 用于获取计划id
        String scheduleIdKey=WTCStringUtils.joinStr(attFileScheduleEnum.getKey(),".","id");
        for(Map.Entry<Long, List<DynamicObject>> entry:attFilePlanMap.entrySet()){
            Long attFileBoId=entry.getKey();
            List<DynamicObject> plans=entry.getValue();
            for(DynamicObject planDy:plans){
                // Inverts the map to plan id → file boIds. Several files on one plan share one
                // set, so each plan is checked only once.
                Set<Long> planAttFileBoIds = planAttFileMap.computeIfAbsent(planDy.getLong(scheduleIdKey),
                        item -> new HashSet<>(4)
                );
                planAttFileBoIds.add(attFileBoId);
            }
        }
        // 获取计划和计划的版本
        Set<Long> planBoIds = planAttFileMap.keySet();
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(planEntityNumber);
        // Fetches the valid versions of all the plans, with their id and boid. The engine setup
        // below is keyed by version id, so this step links versions back to plans.
        QFilter qFilter= WTCHisServiceHelper.validQFilterByBoNoStatus(planBoIds);
        DynamicObject[] planVersions=serviceHelper.queryOriginalArray("id,boid", qFilter.toArray());
        if(planVersions==null || planVersions.length==0){
            return Collections.emptySet();
        }
        // 计划版本和计划对应关系
        Map<Long,Long> planIdMap =  Arrays.stream(planVersions).collect(Collectors.toMap(item->item.getLong("id"), item->item.getLong("boid")));
        Set<Long> byEngineAttFileBoIds=Sets.newHashSetWithExpectedSize(attFileBoIds.size());
        // Engine setup rows are looked up by version id. Each row's "planid" is translated back
        // through planIdMap to find the files to include.
        List<DynamicObject> ruleSetWays=PlanRuleEngineHelper.getPolicyByPlanIds(planIdMap.keySet());
        // 组件规则的人员档案
        if(WTCCollections.isNotEmpty(ruleSetWays)){
            for(DynamicObject ruleSetWayDy:ruleSetWays){
                long planId = ruleSetWayDy.getLong("planid");
                Long planBoId=planIdMap.get(planId);
                if(planBoId!=null){
                    // Adding a whole set means every file on that plan is marked as engine-driven.
                    // The Set absorbs repeats when several versions of a plan have setup rows.
                    byEngineAttFileBoIds.addAll(planAttFileMap.get(planBoId));
                }
            }
        }
        return byEngineAttFileBoIds;
    }

    /**
     * 填充单据和分录缺失的id
     * @param billDy 单据
     */
    public  static void fillDyId(DynamicObject billDy){
        if (billDy == null) {
            return;
        }
        // Bills without an "entryentity" property are left as they are, including a zero header
        // id.
        if (!billDy.containsProperty("entryentity")) {
            return;
        }
        long pkId = billDy.getLong("id");
        // Only a zero id is replaced, so ids that were already assigned stay stable across
        // repeated calls.
        if (pkId == 0) {
            billDy.set("id", ID.genLongId());
        }
        DynamicObjectCollection entryColl = billDy.getDynamicObjectCollection("entryentity");
        List<DynamicObject> entriesWithoutId = entryColl.stream()
                .filter(item -> item.getLong("id") == 0)
                .collect(Collectors.toList());
        if(WTCCollections.isNotEmpty(entriesWithoutId)){
            // Ids for all entry rows that lack one are generated in a single batch, then assigned
            // in row order.
            long[] ids=ID.genLongIds(entriesWithoutId.size());
            for(int index=0;index<entriesWithoutId.size();index++){
                DynamicObject entryDy=entriesWithoutId.get(index);
                entryDy.set("id",ids[index]);
            }
        }
    }

    /**
     * 判断是否允许补签当天以后的信息
     *
     * @return true：允许  false：不允许
     */
    public static boolean isAllowSignFuture(){
        WTCParam wtcParamWithProjectCompat = WTCAppContextHelper.getWTCParamWithProjectCompat();
        // The switch falls back to false when it is not configured.
        Boolean allowSignFuture = wtcParamWithProjectCompat.getBoolean(ConfigName.ALLOW_SIGN_FUTURE, Boolean.FALSE);
        // Guards against the lookup returning null despite the default, so the unboxing on return
        // cannot throw.
        if (allowSignFuture == null) {
            allowSignFuture = Boolean.FALSE;
        }
        return allowSignFuture;
    }

    /**
     * 设置日期组件最大值
     * @param view 视图
     * @param propKeys 日期组件字段标识
     * @param maxDate  最大日期
     */
    public static void setDateEditMaxDate(IFormView view,String[] propKeys,Date maxDate){
        if(maxDate==null){
            // A null maximum means the current moment, which blocks picking future dates.
            maxDate=new Date();
        }
        for(String propKey:propKeys){
            Control control=view.getControl(propKey);
            // Keys whose control is not a DateEdit, such as other field types, are skipped.
            if(control instanceof DateEdit){
                ((DateEdit)control).setMaxDate(maxDate);
            }

         }
    }

    /**
     * 设置日期组件最大值为当前时间
     * @param view 视图
     * @param propKeys 日期组件字段标识
     */
    public static void setDateEditMaxDate(IFormView view,String[] propKeys){
        // Passing null makes the overload above use the current time as the maximum.
        setDateEditMaxDate(view,propKeys,null);
    }
}
