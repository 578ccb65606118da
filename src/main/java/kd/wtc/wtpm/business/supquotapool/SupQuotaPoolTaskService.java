/*
 * Turns sign-card data into quota pool work. getSupInfoByAdjoinDate groups check VOs per
 * attendance file into contiguous date windows, then merges identical windows across files.
 * updateQuotaPoolByCardMatch loads the sign cards of a person set within a date range, builds
 * de-duplicated check VOs and hands them to AdCheckService. The dispatch methods wrap either bill
 * ids or person ids in an AdDispatchTaskParam that names the AdUpdatePoolTask class, and pass it
 * to BillJobDispatchService with the sync flag supplied by the caller.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.proxy.Joiner;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.job.BillJobDispatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;
import kd.wtc.wtpm.vo.suppleapply.AdTriggerMatch;

public class SupQuotaPoolTaskService {

    private static final Log LOG = LogFactory.getLog(SupQuotaPoolTaskService.class);

    private SupQuotaPoolTaskService() {
    }

    /**
     * 按考勤档案和相邻的班次归属日期分组
     */
    public static List<AdTriggerMatch> getSupInfoByAdjoinDate(final List<AdCheckVo> adCheckVoList) {
        // Each attendance file is processed on its own; groupingBy builds fresh lists, so sorting
        // them in place does not reorder the caller's list.
        Map<Long, List<AdCheckVo>> attFileAdCheckVoMap = adCheckVoList.stream().collect(Collectors.groupingBy(AdCheckVo::getAttFileId));
        List<AdTriggerMatch> adTriggerMatches = new ArrayList<>(adCheckVoList.size());
        for (Map.Entry<Long, List<AdCheckVo>> adCheckVoEntry : attFileAdCheckVoMap.entrySet()) {
            // The ascending sort is required, because the running window only ever moves its end
            // date forward as later entries arrive.
            adCheckVoEntry.getValue().sort(Comparator.comparing(AdCheckVo::getShiftBelongDate));
            AdTriggerMatch adTriggerMatch = null;
            for (AdCheckVo adCheckVo : adCheckVoEntry.getValue()) {
                // Each entry contributes the window from getBeforeDate to getNextDate of its shift
                // belong date, and the first entry of a file always opens a new match.
                Date shiftStartDate = WTCDateUtils.getBeforeDate(adCheckVo.getShiftBelongDate());
                Date shiftEndDate = WTCDateUtils.getNextDate(adCheckVo.getShiftBelongDate());
                if (adTriggerMatch == null) {
                    adTriggerMatch = new AdTriggerMatch();
                    adTriggerMatch.setStartDate(shiftStartDate);
                    adTriggerMatch.setEndDate(shiftEndDate);
                    // A match starts with the file id and the person id of the entry that opened
                    // it; entries that only extend the match add no ids.
                    adTriggerMatch.getAttFileIds().add(adCheckVo.getAttFileId());
                    adTriggerMatch.getAttPersonIds().add(adCheckVo.getPersonId());
                    adTriggerMatches.add(adTriggerMatch);
                    continue;
                }
                // 间隔大于一天则产生新的批次
                if (shiftStartDate.getTime() - adTriggerMatch.getEndDate().getTime() > 86400000L) {
                    adTriggerMatch = new AdTriggerMatch();
                    adTriggerMatch.setStartDate(shiftStartDate);
                    adTriggerMatch.setEndDate(shiftEndDate);
                    adTriggerMatch.getAttFileIds().add(adCheckVo.getAttFileId());
                    adTriggerMatch.getAttPersonIds().add(adCheckVo.getPersonId());
                    adTriggerMatches.add(adTriggerMatch);
                    continue;
                }
                adTriggerMatch.setEndDate(shiftEndDate);
            }
        }
        // 合并起止日期相同的批次
        List<AdTriggerMatch> joinAdTriggerMatches=new ArrayList<>(adTriggerMatches.size());
        for (int index = 0; index < adTriggerMatches.size(); index++) {
            AdTriggerMatch triggerMatch = adTriggerMatches.get(index);
            // The merged flag also marks a match as visited, so a match absorbed by an earlier one
            // is skipped both as an outer and as an inner candidate.
            if (triggerMatch.isMerged()){
                continue;
            }
            for (int j = index + 1; j < adTriggerMatches.size(); j++) {
                AdTriggerMatch match = adTriggerMatches.get(j);
                if (match.isMerged()){
                    continue;
                }
                // Both dates must be equal to the millisecond; windows that overlap but differ
                // remain separate matches.
                if (triggerMatch.getEndDate().compareTo(match.getEndDate())==0&&triggerMatch.getStartDate().compareTo(match.getStartDate())==0){
                    triggerMatch.getAttFileIds().addAll(match.getAttFileIds());
                    triggerMatch.getAttPersonIds().addAll(match.getAttPersonIds());
                    match.setMerged(true);
                }
            }
            // The kept match is flagged as well, so every match returned has merged set to true.
            triggerMatch.setMerged(true);
            joinAdTriggerMatches.add(triggerMatch);

        }
        return joinAdTriggerMatches;
    }

    /**
     * 根据对应范围同步更新补签卡额度池
     */
    public static void updateQuotaPoolByCardMatch(AdDispatchTaskParam params) {
        LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch begin");
        StopWatch stopWatch = StopWatch.createStarted();
        Date startDate = params.getStartDate();
        Date endDate = params.getEndDate();
        // The task's data ids are used here as attendance person ids for the sign card query.
        Set<Long> attPersonIds = params.getDataIds();
        DynamicObject[] signCards = SupSignHelper.querySignCardByIds(startDate, endDate, attPersonIds);
        List<AdCheckVo> allAdCheckVoList = new ArrayList<>(signCards.length);
        // 相同的小任务内可能会存在一样的补签卡,做去重判断  存放 attfile_时间戳_原因
        Set<String> repeatKeySet = Sets.newHashSetWithExpectedSize(signCards.length);
        for (DynamicObject signCard : signCards) {
            DynamicObject attFile = signCard.getDynamicObject("attfilebo");
            if (attFile == null) {
                continue;
            }
            // The key takes the full sign point, so only the same punch repeated collides; the
            // check itself uses the sign day.
            Date signDate = WTCDateUtils.getZeroDate(signCard.getDate("signpoint"));
            DynamicObject reasonDy = signCard.getDynamicObject("applyreason");
            String repeatKey = getJoinRepeatKey(attFile, reasonDy, signCard.getDate("signpoint"));
            // Set.add returns false for a key already seen, so only the first card for each key is
            // kept.
            if (!repeatKeySet.add(repeatKey)) {
                continue;
            }
            DynamicObject personDy = signCard.getDynamicObject("attperson");
            if (personDy == null) {
                continue;
            }
            AdCheckVo adCheckVo = new AdCheckVo();
            adCheckVo.setPersonId(personDy.getLong("id"));
            adCheckVo.setPersonName(personDy.getString("name"));
            // The VO carries the file's boid, while the de-duplication key uses its id.
            long attFileBoId = attFile.getLong("boid");
            adCheckVo.setAttFileId(attFileBoId);
            adCheckVo.setAttFile(attFile);
            adCheckVo.setSignDate(signDate);
            // The shift belong date is derived from the zero-dated sign date and the card's
            // pointtag.
            adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(adCheckVo.getSignDate(), signCard.getString("pointtag")));
            adCheckVo.setReason(reasonDy);
            adCheckVo.setSupSignInfoId(signCard.getLong("id"));
            allAdCheckVoList.add(adCheckVo);
        }
        if (!CollectionUtils.isEmpty(allAdCheckVoList)) {
            // Runs only when at least one card survives the filters; the calculation is tagged
            // with the card_match operation and the batch supplement bill type.
            AdCheckService.initCalcAdCheckVoQuotaPool(allAdCheckVoList, "card_match", SignCardBillTypeEnum.SUPSIGN_BATCHBILL);
            LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch allAdCheckVoList size:{}", allAdCheckVoList.size());
        }
        stopWatch.stop();
        LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch end use time:{}", stopWatch.getTime());
    }

    private static String getJoinRepeatKey(DynamicObject attFile, DynamicObject reasonDy, Date signPoint) {
        // A missing file or reason maps to 0. For example, file id 5, a sign point of 1000 ms and
        // no reason give the key 5_1000_0.
        long attFileId = attFile == null ? 0 : attFile.getLong("id");
        long reasonId = reasonDy == null ? 0 : reasonDy.getLong("id");
        return Joiner.on('_').join(attFileId, signPoint.getTime(), reasonId);
    }

    /**
     * 分发补签卡额度池更新任务
     */
    public static void dispatchUpdateQuotaPoolTask(final DynamicObject[] dataEntities, final String opKey, final SignCardBillTypeEnum billType, boolean isSync) {
        // needGenSignCard defaults to true.
        dispatchUpdateQuotaPoolTask(dataEntities, opKey, billType, isSync, true);
    }

    /**
     * 分发补签卡额度池更新任务
     */
    public static void dispatchUpdateQuotaPoolTask(final DynamicObject[] dataEntities, final String opKey, final SignCardBillTypeEnum billType, boolean isSync,boolean needGenSignCard) {
        // Only the id of each entity is sent, so the task receives bill ids, not the entities
        // themselves.
        List<Long> billIdList = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        // The task is identified by this class name string, not by a type reference.
        param.setClassName("kd.wtc.wtpm.business.signcard.job.AdUpdatePoolTask");
        param.setBillType(billType);
        param.setOpType(opKey);
        param.setDataIds(Sets.newHashSet(billIdList));
        param.setSync(isSync);
        param.setNeedGenSignCard(needGenSignCard);
        BillJobDispatchService.dispatchBillTask(param);
    }


    /**
     * 分发补签额度池更新任务
     */
    public static void updateAdQuotaPool(Date startDate, Date endDate, Set<Long> attPersonIds, boolean isSync) {
        // Logs the size of the person id set before the guard below runs.
        LOG.info("SupQuotaPoolTaskService.updateAdQuotaPool signCardIds size :{}", attPersonIds.size());
        boolean calcCountBySignCard = SignCardBatchService.isCalcCountBySignCard();
        // Nothing is dispatched when there are no person ids or when
        // SignCardBatchService.isCalcCountBySignCard() returns true.
        if (CollectionUtils.isEmpty(attPersonIds) || calcCountBySignCard) {
            return;
        }
        AdDispatchTaskParam adDispatchTaskParam = new AdDispatchTaskParam();
        adDispatchTaskParam.setDataIds(attPersonIds);
        adDispatchTaskParam.setStartDate(startDate);
        adDispatchTaskParam.setEndDate(endDate);
        // Uses the card_match operation, the same op key that updateQuotaPoolByCardMatch passes to
        // AdCheckService.
        adDispatchTaskParam.setOpType("card_match");
        adDispatchTaskParam.setClassName("kd.wtc.wtpm.business.signcard.job.AdUpdatePoolTask");
        // The isSync argument is passed unchanged to setSync.
        adDispatchTaskParam.setSync(isSync);
        BillJobDispatchService.dispatchBillTask(adDispatchTaskParam);
    }
}
