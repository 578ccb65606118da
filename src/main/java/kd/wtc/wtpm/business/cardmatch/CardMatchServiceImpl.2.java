/*
 * Runs one batch attendance card-match job over a set of attendance files, loading every input
 * once into the shared MatchTaskVo and then matching person by person. Lookups use the task range
 * widened by two days on each side. Loaded data includes effective punches, position relations,
 * duty shifts, take-rule configs, take rules, shifts, manual point tags, apply bills and extension
 * proxies. After the loop, files that were not matched are added as detail rows and details are
 * saved. Unless the sharded subtask was stopped, it then runs the after-match plugin, saves
 * effective cards and updates the quota pool. For non-BATCH_AD sources, a concurrency entry keyed
 * by subTaskId is released in the innermost finally whatever happens.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Inherits singleAttMatch, saveTaskDetail, initMatchDetailVo and costLog from MatchService; the
 * batch entry point here is private.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 任务 批量考勤匹配
     */
    private void doBatchCardMatch(MatchTaskVo taskVo) {
        // An empty summary bo-id set means nothing is matched: every task file bo id counts as
        // excluded, details are saved, and the method ends before any data loading or concurrency
        // control.
        if (WTCCollections.isEmpty(taskVo.getSummary().getAttFileBoIds())) {
            setExcludeAttFileBo(taskVo);
            // Only a distributed task whose sharded subtask was flagged as stopped counts as
            // stopped; a non-distributed task is never stopped.
            boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
            saveTaskDetail(taskVo, stop);
            return;
        }
        /*批量开始日期 - 2天*/
        Date startDate = WTCDateUtils.getCustomDate(taskVo.getStartDate(), -2);
        /*批量结束日期 + 2天*/
        Date endDate = WTCDateUtils.getCustomDate(taskVo.getEndDate(), 2);
        /*批量开始日期 - 2天*/
        LocalDate startLocalDate = WTCDateUtils.toLocalDate(startDate);
        /*批量结束日期 + 2天*/
        LocalDate endDatePlus = WTCDateUtils.toLocalDate(endDate);

        /*批量开始日期 - 2天*/
        long t1 = new Date().getTime();
        // Loading is padded: a task from day 10 to day 12 loads data for day 8 to day 14. The
        // false call covers the padded start and the true call the padded end; the return value is
        // not kept, and taskVo is passed in.
        CardMatchHelper.getWorkEffectivePoints(false, startLocalDate, taskVo.getAttPersonIds(), taskVo);
        /*批量结束日期 + 2天*/
        CardMatchHelper.getWorkEffectivePoints(true, endDatePlus, taskVo.getAttPersonIds(), taskVo);
        // 获取所有有效的打卡记录
        costLog("effectiveCardQuery", t1);

        /*考勤档案任职关系*/
        Map<Long, FileEmpPosOrgRelDto> queryAttFileEmpPosOrgRelMap = AttFileHelper.getAttFileEmpPosOrgRels(taskVo.getAttFileIds());
        taskVo.setFileEmpPosOrgRelMap(queryAttFileEmpPosOrgRelMap);

        /*排班*/
        long t2 = new Date().getTime();
        // Duty shifts cover every task file bo id over the padded range, not just the ids in the
        // summary.
        DutyShiftResponse dutyShift = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(taskVo.getAttFileBoIds()), startDate, endDate);
        costLog("dutyShiftQuery", t2);
        taskVo.setDutyShift(dutyShift);

        /*可取配置*/
        long t3 = new Date().getTime();
        // Rule configs, take rules and shifts are each loaded once for the whole padded range, so
        // the per-person loop does no further queries for them.
        Map<Long, List<DynamicObject>> allTakeRuleConfig = CardMatchHelper.getAllTakeRuleConfigs(startDate, endDate);
        costLog("ruleConfigQuery", t3);
        taskVo.setRuleConfigMap(allTakeRuleConfig);

        /*取数规则*/
        long t4 = new Date().getTime();
        Map<Long, List<DynamicObject>> allTakeRule = CardMatchHelper.getAllTakeRules(startDate, endDate);
        costLog("takeRuleQuery", t4);
        taskVo.setRuleMap(allTakeRule);

        /*班次*/
        long t4_2 = new Date().getTime();
        Map<Long, List<DynamicObject>> allShift = CardMatchHelper.getAllShifts(startDate, endDate);
        costLog("shiftQuery", t4_2);
        taskVo.setShiftMap(allShift);

        /*人工标记点*/
        long t5 = new Date().getTime();
        // Keyed by a Long, then by date, then by a string key to the PointTagLog, over the padded
        // local dates.
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> allManualPointTag = CardMatchHelper.getAllManualPointTag(taskVo, startLocalDate, endDatePlus);
        costLog("pointTagQuery", t5);
        taskVo.setPointTagMap(allManualPointTag);

        /*申请单据*/
        long t7 = new Date().getTime();
        // Both apply-bill loads store into taskVo and are timed together under the vaApplyQuery
        // label.
        CardMatchHelper.getAllVaApplyBills(taskVo);
        CardMatchHelper.getAllTpApplyBills(taskVo);
        costLog("vaApplyQuery", t7);

        /*OffShift扩展点*/
        WTCPluginProxy<CardMatchOffShiftExtPlugin> offShiftExtInstance = WTCPluginProxyFactory.create(null, CardMatchOffShiftExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin", null);
        // The proxies are built once here and kept on taskVo, so each singleAttMatch call reuses
        // the same instances.
        taskVo.setOffShiftExtWTCPluginProxy(offShiftExtInstance);
        /*交集扩展点*/
        WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtInstance = WTCPluginProxyFactory.create(null, CardMatchIntersectionExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin", null);
        taskVo.setIntersectionExtPluginProxy(intersectionExtInstance);

        /*批量匹配人员计算*/
        int i = 0;
        // With zero persons the loop never runs, so the progress division below is never reached.
        final int attPersonSize = taskVo.getAttPersonIds().size();

        long matchCalculate = new Date().getTime();
        Set<Long> allAttFileBoIds = taskVo.getAttFileBoIds();

        // Distributed runs reuse their task and subtask ids; others get fresh global ids, and this
        // subTaskId is the one deleted in the final cleanup.
        Long taskId = taskVo.isDistributed()?taskVo.getTaskId():DB.genGlobalLongId();
        Long subTaskId = taskVo.isDistributed()?taskVo.getSubTaskId():DB.genGlobalLongId();
        Set<Long> concurrencyExcludeBoIdSet = new HashSet<>(4);
        // The returned set lists bo ids already taken by running match tasks; BATCH_AD runs skip
        // this and keep the empty set.
        if(!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())){//非BATCH_AD来源时做并发控制
            concurrencyExcludeBoIdSet = TaskConcurrencyCtrlHelper.getInstance().getRunningKeyList("wtpm_matchtask",
                    new ArrayList<>(allAttFileBoIds), taskId, subTaskId);
        }
        // Only a non-empty set is stored, so taskVo keeps its earlier value when there is no
        // overlap.
        if(WTCCollections.isNotEmpty(concurrencyExcludeBoIdSet)) {
            taskVo.setExcludeForConcurrencyMatchFileBoIdSet(concurrencyExcludeBoIdSet);
        }
        try {
            // An exception stops the whole loop, so later persons go unmatched, yet the finally
            // block still saves details and releases the concurrency entry.
            for (Long attPersonId : taskVo.getAttPersonIds()) {

                singleAttMatch(attPersonId, taskVo);
                //每100人及最后一人时上报进度
                if (++i == attPersonSize || i % 100 == 0) {
                    // Progress is reported every 100 persons and at the last one: with 250 persons
                    // it reports 40, 80 and 100; the int cast truncates, so 1 of 3 gives 33.
                    Float sizeDouble = i * 1.0f;
                    Float attPersonDouble = attPersonSize * 1.0f;
                    float percentage = (sizeDouble / attPersonDouble) * 100;
                    WTCShardingAbleTask.WTCShardingTaskHelper.reportProgress(taskVo.getSubTaskId(), (int) percentage);
                }
            }
        } catch (Exception exception) {
            LOG.warn("cardmatch,执行异常", exception);
            taskVo.getSummary().setMessage(exception.getMessage());
            taskVo.getSummary().setStatus("ERROR");
        } finally {
            try {
                // Runs after matching, so the summary's bo ids already show which files were
                // matched.
                setExcludeAttFileBo(taskVo);
                boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
                costLog("matchCalculate", matchCalculate);
                long saveTaskDetail = new Date().getTime();
                saveTaskDetail(taskVo, stop);
                costLog("saveTaskDetail", saveTaskDetail);
                // A stopped subtask still saves its details but skips the plugin, effective card
                // save and quota update.
                if (!stop) {
                    long t9 = new Date().getTime();
                    WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(
                            null, AfterCardMatchExtPlugin.class,
                            "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                    // The plugin is only called when one is registered, and it receives a wrapper
                    // around taskVo instead of taskVo itself.
                    if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                        // 调用匹配后扩展插件
                        CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                        AfterCardMatchEvent param = new AfterCardMatchEvent(taskVoExtImpl);
                        afterExtPluginProxy.invokeReplace(p -> p.afterCardMatch(param));
                    }
                    // Saving comes after the plugin call, so it sees taskVo as the plugin left it.
                    CardMatchHelper.batchSaveEffectiveCards(taskVo);
                    costLog("saveEffectiveCard", t9);

                    /*更新额度池*/
                    long t10 = new Date().getTime();
                    // Uses the same padded start and end dates as the loads, for every task
                    // person.
                    SupQuotaPoolTaskService.updateAdQuotaPool(startDate, endDate, taskVo.getAttPersonIds(), false);
                    costLog("updateAdQuotaPool", t10);
                }
            } catch (Exception exception) {
                // A failure here also sets ERROR and replaces any message set by the matching
                // loop.
                LOG.warn("cardmatch,执行异常", exception);
                taskVo.getSummary().setMessage(exception.getMessage());
                taskVo.getSummary().setStatus("ERROR");
            } finally {
                // Placed in the innermost finally so the concurrency entry for this subTaskId is
                // removed even when saving or the plugin fails.
                if(!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())){//非BATCH_AD来源时释放并发控制
                    TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(subTaskId));
                }
            }
        }
    }

    /**
     * 设置未匹配考勤档案
     */
    private void setExcludeAttFileBo(MatchTaskVo taskVo) {
        costLog("setExcludeAttFileBo start", new Date().getTime());
        // Excluded files are the task's file bo ids missing from the summary's matched set; each
        // gets a SUCCESS detail row.
        TaskSummaryVo summary = taskVo.getSummary();
        Set<Long> allBoIds = taskVo.getAttFileBoIds();
        Set<Long> attFileBoIds = summary.getAttFileBoIds();
        Set<Long> excludeFileBoIds = allBoIds.stream().filter(fileBoId -> !attFileBoIds.contains(fileBoId)).collect(Collectors.toSet());
        if (WTCCollections.isEmpty(excludeFileBoIds)) {
            return;
        }
        String queryFields = "boid,attperson.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus,empposorgrel.datastatus";
        // The query starts one day before the task start and ends at the task end, narrower than
        // the two-day padding used for matching.
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), -1), taskVo.getEndDate());
        // Skips the auth check, leaves attendance status unfiltered and accepts only the two
        // listed usable states.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(excludeFileBoIds);
        queryParam.setAttStatus(null);
        queryParam.setUsableStatus(Sets.newHashSet(new String[]{"0", "-1"}));
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (WTCCollections.isEmpty(attFileList)) {
            return;
        }
        // Rows are grouped per boid and sorted by bsed ascending, so element 0 is the earliest row
        // of each file.
        Map<Long, List<DynamicObject>> fileBoMap = attFileList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : fileBoMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            list.sort((o1, o2) -> {
                Date o1Date = o1.getDate("bsed");
                Date o2Date = o2.getDate("bsed");
                return Long.compare(o1Date.getTime(), o2Date.getTime());
            });
        }
        for (Long fileBoId : excludeFileBoIds) {
            List<DynamicObject> list = fileBoMap.get(fileBoId);
            // Bo ids with no queried rows get no detail row.
            if (WTCCollections.isEmpty(list)) {
                continue;
            }
            DynamicObject dy = WTCCollectionIndexUtil.getEleFromList(list, 0).orElse(null);
            // A null here ends the whole method, so later bo ids and the end log are skipped.
            if (dy == null) {
                return;
            }
            // The detail uses the earliest row's person id plus all rows, and the task's unpadded
            // dates.
            MatchDetailVo detail = initMatchDetailVo(dy.getLong("attperson.id"), taskVo, list);
            detail.setMatchStatusEnum(MatchStatusEnum.SUCCESS);
            detail.setStartDate(taskVo.getStartDate());
            detail.setEndDate(taskVo.getEndDate());
            taskVo.getDetailList().add(detail);
        }
        costLog("setExcludeAttFileBo end", new Date().getTime());
    }

}
