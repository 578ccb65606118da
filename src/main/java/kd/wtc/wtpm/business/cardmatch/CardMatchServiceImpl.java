/*
 * Runs one batch card-matching task: batchCardMatch turns the task parameters into a MatchTaskVo
 * through beforeBatchCardMatch, passes it to doBatchCardMatch, and sends any failure to
 * CardMatchHelper.processException. beforeBatchCardMatch reads the date range and the sharded
 * person, file and file-BO ids. fillTaskVo then loads every data set the matching needs into that
 * same object: attendance files grouped by person, mode, card and time-zone schedules, per-person
 * sorted sign cards, and overtime bounds. Each query is timed with costLog. When no attendance
 * file is found, the object comes back holding only range and id data.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.OffShiftTakeCardRangeEvent;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.constants.takecard.CardRuleConstants;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.enums.signcard.OnceCardModeEnum;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.MatchVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.SignCardExtImpl;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 刷卡匹配
     */
    @Override
    public void batchCardMatch(WTCTaskParam taskParams) {
        LOG.info("cardmatch,start....");
        // The start time in milliseconds is logged only after doBatchCardMatch returns, so the
        // logged cost covers both loading and matching.
        long batchMatch = new Date().getTime();
        try {
            MatchTaskVo taskVo = (MatchTaskVo) beforeBatchCardMatch(taskParams);
            doBatchCardMatch(taskVo);
            costLog("batchMatch", batchMatch);
        } catch (Exception exception) {
            LOG.warn("batchCardMatch,执行异常", exception);
            // A KDBizException keeps its own message for the task record, while any other
            // exception is replaced by the generic text from sysExceptionTips. The exception is
            // caught here, so the caller never sees it.
            String errorMsg = exception instanceof KDBizException ? exception.getMessage() : CardMatchKDString.sysExceptionTips();
            CardMatchHelper.processException(taskParams, errorMsg);
        }
    }

    /** 初始化计算资源 **/
    @Override
    protected TaskVo beforeBatchCardMatch(WTCTaskParam taskParams) {
        MatchTaskVo taskVo = new MatchTaskVo();
        taskVo.setStartTime(new Date());
        String type = taskParams.getTaskSource();
        // Only the MANUAL, SCHEDULE and BATCH_AD sources mark the task as distributed and set the
        // main and sub task ids. For any other source those fields stay unset.
        if (WTCSource.MANUAL.code.equals(type) || WTCSource.SCHEDULE.code.equals(type) || WTCSource.BATCH_AD.getCode().equals(type)) {
            taskVo.setDistributed(Boolean.TRUE);
            taskVo.setTaskId(taskParams.getMainTaskId());
            taskVo.setSubTaskId(taskParams.getTaskId());
        }
        taskVo.setSource(taskParams.getTaskSource());
        // 计算范围
        Date startDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParams.getParam("startDate")), "yyyy-MM-dd HH:mm:ss");
        Date endDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParams.getParam("endDate")),"yyyy-MM-dd HH:mm:ss");
        taskVo.setStartDate(startDate);
        taskVo.setEndDate(endDate);
        // These LocalDate copies drop the time of day and bound the sign-card query. The Date
        // values bound the file and overtime queries.
        taskVo.setStart(WTCDateUtils.toLocalDate(startDate));
        taskVo.setEnd(WTCDateUtils.toLocalDate(endDate));
        // 计算范围内的人员
        List<Object> details = taskParams.getTaskShardingDetails();
        // Each detail must be a WTCTaskCalShardingDetail or the cast below throws. When several
        // details share an id, it is stored once, because these are sets.
        taskVo.setAttFileIds(new HashSet<>(details.size()));
        taskVo.setAttPersonIds(new HashSet<>(details.size()));
        taskVo.setAttFileBoIds(new HashSet<>(details.size()));
        for (Object detail : details) {
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            taskVo.getAttPersonIds().add(shardingDetail.getAttPersonId());
            taskVo.getAttFileIds().add(shardingDetail.getAttFileId());
            taskVo.getAttFileBoIds().add(shardingDetail.getAttFileBoId());
        }
        return fillTaskVo(taskVo);
    }

    private TaskVo fillTaskVo(MatchTaskVo taskVo) {
        // 任务履历
        TaskSummaryVo summary = new TaskSummaryVo();
        // 档案
        Set<Long> attPersonIds = taskVo.getAttPersonIds();
        Map<Long, List<DynamicObject>> personAttFileMap = new HashMap<>(attPersonIds.size());
        // The grouping below depends on boid and attperson.id. The remaining fields are carried in
        // each file object for the matching step.
        String queryFields = "boid,attperson.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,"
            + "wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus,empposorgrel.datastatus";
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), 0), taskVo.getEndDate());
        // A file version is kept when its bsed to bsled period overlaps the task range. For
        // example, a version valid on days 1 to 31 matches a range of days 15 to 45.
        queryParam.setqFilter(new QFilter("bsed", "<=", taskVo.getEndDate()).and("bsled", ">=", taskVo.getStartDate()));
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(taskVo.getAttFileBoIds());
        // Attendance status is not filtered, and usable status is limited to "0" and "-1".
        queryParam.setAttStatus(null);
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        long attFileQuery = new Date().getTime();
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        costLog("attFileQuery", attFileQuery);
        // On this early return, the summary, file map, schedule maps, sign cards and overtime map
        // are all left unset for doBatchCardMatch.
        if (CollectionUtils.isEmpty(attFileList)) {
            LOG.warn("cardmatch,taskId = {},未找到考勤档案", taskVo.getTaskId());
            return taskVo;
        }
        // The schedule queries use the BO ids of the files actually returned, not the task's own
        // BO id set, so a BO with no version in range is skipped.
        Set<Long> attFileBoIds = new HashSet<>(attFileList.size());
        for (DynamicObject attFile : attFileList) {
            attFileBoIds.add(attFile.getLong("boid"));
            // A person can own several file versions in range. They are collected in query order
            // under attperson.id. The else branch stores the same list again.
            List<DynamicObject> affFiles = personAttFileMap.get(attFile.getLong("attperson.id"));
            if (CollectionUtils.isEmpty(affFiles)) {
                List<DynamicObject> fileList = new ArrayList<>(1);
                fileList.add(attFile);
                personAttFileMap.put(attFile.getLong("attperson.id"), fileList);
            } else {
                affFiles.add(attFile);
                personAttFileMap.put(attFile.getLong("attperson.id"), affFiles);
            }
        }
        summary.setAttFileBoIds(attFileBoIds);
        summary.setAttPersonIds(taskVo.getAttPersonIds());
        taskVo.setSummary(summary);
        taskVo.setPersonAttFileMap(personAttFileMap);
        // 考勤制度
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attFileBoIds);
        long attModeQuery = new Date().getTime();
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.MODE, param);
        costLog("attModeQuery", attModeQuery);
        taskVo.setAttModeMap(attModeMap);
        // 卡片
        long attCardQuery = new Date().getTime();
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.CARD, param);
        costLog("attCardQuery", attCardQuery);
        taskVo.setAttCardMap(attCardMap);
        // 班次+时区信息
        param.setLoad(Boolean.TRUE);
        long timeZoneQuery = new Date().getTime();
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.TZ, param);
        costLog("timeZoneQuery", timeZoneQuery);
        taskVo.setTimeZoneMap(timeZoneMap);
        // 打卡
        long signCardQuery = new Date().getTime();
        // Sign cards are fetched for every person id in the task, including people for whom no
        // attendance file was found.
        List<SignCard> allSignCards = CardMatchHelper.getAllSignCardsByAttPersons(taskVo.getAttPersonIds(), taskVo.getStart(), taskVo.getEnd());
        costLog("signCardQuery", signCardQuery);
        long signCardSort = new Date().getTime();
        Map<Long, List<SignCard>> signCardMap = allSignCards.stream().collect(Collectors.groupingBy(SignCard::getAttPersonId));
        for (Map.Entry<Long, List<SignCard>> entry : signCardMap.entrySet()) {
            // Cards are sorted by UTC sign time in ascending order, and equal times are ordered by
            // source in ascending order. For example, two cards at the same instant with sources 2
            // and 1 end up as 1 then 2. Any pair where either time is null compares as equal.
            entry.getValue().sort((o1, o2) -> {
                LocalDateTime localDateTime1 = o1.getSignPointUtc();
                LocalDateTime localDateTime2 = o2.getSignPointUtc();
                if (null != localDateTime1 && null != localDateTime2) {
                    if (localDateTime1.compareTo(localDateTime2) < 0){
                        return -1;
                    } else if (localDateTime1.compareTo(localDateTime2) == 0) {
                        long source1 = o1.getSource();
                        long source2 = o2.getSource();
                        return Long.compare(source1, source2);
                    }
                    return 1;
                }else {
                    return 0;
                }
            });
        }
        costLog("signCardSort", signCardSort);
        taskVo.setSignCardMap(signCardMap);
        // 加班申请
        long otApplyBillQuery = new Date().getTime();
        // The overtime service is called by service and method name. Its untyped result is cast to
        // a map keyed by a Long and then a Date, matching the person ids and range passed in.
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyBills = (Map<Long, Map<Date, OtDutyDateStartEndTime>>) WTCServiceHelper.invokeWtcWtomBizService(
            "IOverTimeApplyBillService", "queryDutyDateMaxAndMinTime",
            new Object[]{taskVo.getAttPersonIds(), taskVo.getStartDate(), taskVo.getEndDate()});
        costLog("otApplyBillQuery", otApplyBillQuery);
        taskVo.setOtApplyMap(otApplyBills);
        return taskVo;
    }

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
    /**
     * Inherits singleAttMatch, saveTaskDetail, initMatchDetailVo and costLog from MatchService; the
     * batch entry point here is private.
     */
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
        long effectiveCardQuery = new Date().getTime();
        // Loading is padded: a task from day 10 to day 12 loads data for day 8 to day 14. The
        // false call covers the padded start and the true call the padded end; the return value is
        // not kept, and taskVo is passed in.
        CardMatchHelper.getWorkEffectivePoints(false, startLocalDate, taskVo.getAttPersonIds(), taskVo);
        /*批量结束日期 + 2天*/
        CardMatchHelper.getWorkEffectivePoints(true, endDatePlus, taskVo.getAttPersonIds(), taskVo);
        // 获取所有有效的打卡记录
        costLog("effectiveCardQuery", effectiveCardQuery);

        /*考勤档案任职关系*/
        Map<Long, FileEmpPosOrgRelDto> queryAttFileEmpPosOrgRelMap = AttFileHelper.getAttFileEmpPosOrgRels(taskVo.getAttFileIds());
        taskVo.setFileEmpPosOrgRelMap(queryAttFileEmpPosOrgRelMap);

        /*排班*/
        long dutyShiftQuery = new Date().getTime();
        // Duty shifts cover every task file bo id over the padded range, not just the ids in the
        // summary.
        DutyShiftResponse dutyShift = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(taskVo.getAttFileBoIds()), startDate, endDate);
        costLog("dutyShiftQuery", dutyShiftQuery);
        taskVo.setDutyShift(dutyShift);

        /*可取配置*/
        long ruleConfigQuery = new Date().getTime();
        // Rule configs, take rules and shifts are each loaded once for the whole padded range, so
        // the per-person loop does no further queries for them.
        Map<Long, List<DynamicObject>> allTakeRuleConfig = CardMatchHelper.getAllTakeRuleConfigs(startDate, endDate);
        costLog("ruleConfigQuery", ruleConfigQuery);
        taskVo.setRuleConfigMap(allTakeRuleConfig);

        /*取数规则*/
        long takeRuleQuery = new Date().getTime();
        Map<Long, List<DynamicObject>> allTakeRule = CardMatchHelper.getAllTakeRules(startDate, endDate);
        costLog("takeRuleQuery", takeRuleQuery);
        taskVo.setRuleMap(allTakeRule);

        /*班次*/
        long shiftQuery = new Date().getTime();
        Map<Long, List<DynamicObject>> allShift = CardMatchHelper.getAllShifts(startDate, endDate);
        costLog("shiftQuery", shiftQuery);
        taskVo.setShiftMap(allShift);

        /*人工标记点*/
        long pointTagQuery = new Date().getTime();
        // Keyed by a Long, then by date, then by a string key to the PointTagLog, over the padded
        // local dates.
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> allManualPointTag = CardMatchHelper.getAllManualPointTag(taskVo, startLocalDate, endDatePlus);
        costLog("pointTagQuery", pointTagQuery);
        taskVo.setPointTagMap(allManualPointTag);

        /*申请单据*/
        long vaApplyQuery = new Date().getTime();
        // Both apply-bill loads store into taskVo and are timed together under the vaApplyQuery
        // label.
        CardMatchHelper.getAllVaApplyBills(taskVo);
        CardMatchHelper.getAllTpApplyBills(taskVo);
        costLog("vaApplyQuery", vaApplyQuery);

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
                    Float matchedSize = i * 1.0f;
                    Float totalSize = attPersonSize * 1.0f;
                    float percentage = (matchedSize / totalSize) * 100;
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
                    long saveEffectiveCard = new Date().getTime();
                    WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(
                            null, AfterCardMatchExtPlugin.class,
                            "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                    // The plugin is only called when one is registered, and it receives a wrapper
                    // around taskVo instead of taskVo itself.
                    if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                        // 调用匹配后扩展插件
                        CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                        AfterCardMatchEvent param = new AfterCardMatchEvent(taskVoExtImpl);
                        afterExtPluginProxy.invokeReplace(p -> adjustMultiCardAfterBatchMatch(param, taskVo, p));
                    }
                    // Saving comes after the plugin call, so it sees taskVo as the plugin left it.
                    CardMatchHelper.batchSaveEffectiveCards(taskVo);
                    costLog("saveEffectiveCard", saveEffectiveCard);

                    /*更新额度池*/
                    long updateAdQuotaPool = new Date().getTime();
                    // Uses the same padded start and end dates as the loads, for every task
                    // person.
                    SupQuotaPoolTaskService.updateAdQuotaPool(startDate, endDate, taskVo.getAttPersonIds(), false);
                    costLog("updateAdQuotaPool", updateAdQuotaPool);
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

    /*
     * Matches attendance card records for one attendance person inside a shared match task.
     * singleAttMatch groups the person's attendance-file versions by boid and sorts each group by
     * bsed. Each group is then either marked as not accounted, because another concurrent task holds
     * it, or passed to processSingleAttFileBoMatch. That method clips each version's effective range
     * to the task window and runs the per-date checks and matching. No result is returned: detail
     * records, exception logs and the summary all accumulate in the MatchTaskVo passed in. For
     * manual-point or adjustment-triggered runs, the after-match extension plugin and the saving of
     * effective cards run in a finally block, so they happen even after an early return or an
     * exception.
     */
    /**
     * Any exception raised while matching this person is logged as an error and swallowed, so
     * one person's failure never reaches the caller; the person's details are marked FAIL, and
     * partial logs already added to taskVo stay in its lists.
     */
    public void singleAttMatch(Long personId, MatchTaskVo taskVo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,单人[{}]开始", personId);
        }

        try {
            // 获取考勤人员对应的考勤档案
            List<DynamicObject> attFiles = taskVo.getPersonAttFileMap().get(personId);
            // A person with no attendance files returns here, but the finally block still runs the
            // plugin and the card save for manual or triggered runs.
            if (CollectionUtils.isEmpty(attFiles)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("cardmatch,考勤人[{}]不存在考勤档案", personId);
                }
                return;
            }
            // Each boid key yields exactly one MatchDetailVo, whether it is skipped for
            // concurrency or matched.
            Map<Long, List<DynamicObject>> map = attFiles.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
            Set<Long> excludeForConcurrencyMatchFileBoIdSet = taskVo.getExcludeForConcurrencyMatchFileBoIdSet();
            for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                List<DynamicObject> list = entry.getValue();
                // Sorting ascending by bsed makes index 0 the earliest version and the last index
                // the latest; initMatchDetailVo and the span and clipping logic depend on this
                // order.
                list.sort((o1, o2) -> {
                    Date o1Date = o1.getDate("bsed");
                    Date o2Date = o2.getDate("bsed");
                    return Long.compare(o1Date.getTime(), o2Date.getTime());
                });
                // 被其他匹配任务占用
                if (excludeForConcurrencyMatchFileBoIdSet.contains(entry.getKey())) {
                    // The boid is reserved by another running match task, so this group gets a
                    // NOT_ACCOUNT detail and a log dated at the task start, and none of its dates
                    // are matched.
                    MatchDetailVo detail = initMatchDetailVo(personId, taskVo, list);
                    taskVo.getDetailList().add(detail);
                    detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
                    ExLogVo exLog = initExLogVo(taskVo, list.get(0), taskVo.getStart());
                    exLog.setDesc(CardMatchKDString.underTask());
                    taskVo.getExLogList().add(exLog);
                } else {
                    processSingleAttFileBoMatch(personId, taskVo, list);
                }
            }
        } catch (Exception exception) {
            LOG.error("cardmatch,执行异常(单人)", exception);
            // The person's details are failed, so a broken match is not reported as a success.
            taskVo.getDetailList().stream().filter(detail -> personId.equals(detail.getAttPersonId()))
                    .forEach(detail -> detail.setMatchStatusEnum(MatchStatusEnum.FAIL));
        } finally {
            // 手动打点或异动触发时，执行匹配后扩展插件并保存
            if (taskVo.isManualPointTag() || taskVo.isFromAdTrigger()) {
                // The plugin receives the task wrapped in CardMatchTaskVoExtImpl through
                // AfterCardMatchEvent; effective cards are saved whether or not a plugin is
                // registered.
                WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(null,
                        AfterCardMatchExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                    CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                    AfterCardMatchEvent param = new AfterCardMatchEvent(taskVoExtImpl);
                    afterExtPluginProxy.invokeReplace(plugin -> adjustMultiCardAfterSingleMatch(param, taskVo, plugin));
                }
                // 保存有效刷卡记录
                CardMatchHelper.batchSaveEffectiveCards(taskVo);
            }
        }
    }

    /**
     * 处理单人考勤档案匹配
     */
    private void processSingleAttFileBoMatch(Long personId, MatchTaskVo taskVo, List<DynamicObject> attFiles) {
        // 初始化匹配详情
        MatchDetailVo detail = initMatchDetailVo(personId, taskVo, attFiles);
        // 将详情保存到任务中
        taskVo.getDetailList().add(detail);
        // 检查任务是否停止（分布式）
        boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
        // The detail is already in the task list, so a stopped distributed sub-task leaves a
        // NOT_ACCOUNT record and matches no dates.
        if (stop) {
            detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return;
        }
        // The overall span runs from the earliest version's bsed to the latest version's bsled,
        // which relies on the sort in singleAttMatch.
        Date attFileStart = attFiles.get(0).getDate("bsed");
        Date attFileEnd = attFiles.get(attFiles.size() - 1).getDate("bsled");
        // The task window does not overlap the span at all, for example task days 1–5 against a
        // span of days 10–20, so the group is NOT_ACCOUNT with one log covering the whole task
        // range.
        if (taskVo.getStartDate().after(attFileEnd) || taskVo.getEndDate().before(attFileStart)) {
            detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), taskVo.getStart());
            String msg = CardMatchKDString.notInAttFileEffectiveDate();
            exLog.setDesc(taskVo.getStart().toString() + "~" + taskVo.getEnd().toString() + msg);
            taskVo.getExLogList().add(exLog);
            return;
        }
        // 设置考勤档案时间-开始日期  bsed 有效的开始日期
        DynamicObject firstAttFile = attFiles.get(0);
        Date firstBsed = firstAttFile.getDate("bsed");
        // The detail start is the later of the first bsed and the task start.
        Date actualStart = firstBsed.compareTo(taskVo.getStartDate()) >= 0 ? firstBsed : taskVo.getStartDate();
        detail.setStartDate(actualStart);

        // 设置考勤档案时间-结束日期 bsled 有效的结束日期
        DynamicObject latestAttFile = attFiles.get(attFiles.size() - 1);
        Date lastBsled = latestAttFile.getDate("bsled");
        Date endDate = lastBsled.compareTo(taskVo.getEndDate()) < 0 ? lastBsled : taskVo.getEndDate();
        // The detail end is the earliest of the last bsled, the task end and the latest version's
        // enddate; for example bsled day 30, task end day 25 and enddate day 20 give day 20.
        Date actualEnd = endDate.compareTo(latestAttFile.getDate("enddate")) < 0 ? endDate : latestAttFile.getDate("enddate");
        detail.setEndDate(actualEnd);
        // If enddate falls before the start, for example start day 22 and end day 20, the end is
        // raised to the start so the detail range is never inverted.
        if (actualEnd.before(actualStart)) {
            detail.setEndDate(actualStart);
        }

        // 遍历考勤档案进行匹配
        for (DynamicObject attFile : attFiles) {
            // 设置考勤档案匹配的开始和截止时间  开始时间 结束时间 enddate bsed-bsled
            Date start = attFile.getDate("bsed").compareTo(taskVo.getStartDate()) >= 0 ? attFile.getDate("bsed") : taskVo.getStartDate();
            Date endTemp = attFile.getDate("bsled").compareTo(taskVo.getEndDate()) < 0 ? attFile.getDate("bsled") : taskVo.getEndDate();
            Date end = endTemp.compareTo(attFile.getDate("enddate")) < 0 ? endTemp : attFile.getDate("enddate");

            // 跳过停止状态的档案
            if (AttStatusEnum.ATT_STOP.getCode().equals(attFile.getString("atttag.attendstatus"))) {
                continue;
            }
            // 仅有一个档案且开始日期晚于结束日期，不在档案有效期内
            if (start.compareTo(end) > 0 && attFiles.size() == 1) {
                detail.setMatchStatusEnum(MatchStatusEnum.FAIL);
                // 生成异常日志
                ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), WTCDateUtils.toLocalDate(start));
                String msg = CardMatchKDString.notInAttFileEffectiveDate();
                exLog.setDesc(WTCDateUtils.toLocalDate(start).toString() + "~" + taskVo.getEnd().toString() + msg);
                taskVo.getExLogList().add(exLog);
                continue;
            }
            // Later steps read the first and last element of this list; a version with no day in
            // the range has nothing to match.
            List<LocalDate> actualDateList = CardMatchHelper.getLocalDates(taskVo, start, end, attFile.getLong("id"));
            if (actualDateList.isEmpty()) {
                continue;
            }
            // 校验人员任职状态，-1 表示非任职
            String depEmpJobStatus = attFile.getString("empposorgrel.datastatus");
            // A non-employed relation adds a warning log of type 1, but matching of this version
            // continues.
            if (HRStringUtils.equals("-1", depEmpJobStatus)) {
                ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                exLog.setType(1);
                String msg = CardMatchKDString.depEmpJobTips(WTCDateUtils.toLocalDate(start).toString(),
                        WTCDateUtils.toLocalDate(end).toString());
                exLog.setDesc(msg);
                taskVo.getExLogList().add(exLog);
            }
            // 设置空档期异常日志
            Date matchStart = WTCDateUtils.toDate(actualDateList.get(0));
            Date matchEnd = WTCDateUtils.toDate(actualDateList.get(actualDateList.size() - 1));
            FileEmpPosOrgRelDto relDto = taskVo.getFileEmpPosOrgRelMap() != null ? taskVo.getFileEmpPosOrgRelMap().get(attFile.getLong("id")) : null;
            if (null != relDto) {
                // The relation begins inside the match range, so the days before it are a gap; for
                // match days 1–10 and a relation starting on day 4, the log covers days 1~3.
                if (relDto.getStartDate().after(matchStart) && !relDto.getStartDate().after(matchEnd)) {
                    ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                    exLog.setType(1);
                    Date exEnd = WTCDateUtils.getCustomDate(relDto.getStartDate(), -1);
                    String msg = CardMatchKDString.empPosOrgRelTips(WTCDateUtils.toLocalDate(matchStart).toString(), WTCDateUtils.toLocalDate(exEnd).toString());
                    exLog.setDesc(msg);
                    taskVo.getExLogList().add(exLog);
                }
                // The relation ends inside the match range; for match days 1–10 and a relation
                // ending on day 7, the log covers days 8~10. Both gap logs can be added for the
                // same version.
                if (relDto.getEndDate().before(matchEnd) && !relDto.getEndDate().before(matchStart)) {
                    ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                    exLog.setType(1);
                    Date exStart = WTCDateUtils.getCustomDate(relDto.getEndDate(), 1);
                    String msg = CardMatchKDString.empPosOrgRelTips(WTCDateUtils.toLocalDate(exStart).toString(), WTCDateUtils.toLocalDate(matchEnd).toString());
                    exLog.setDesc(msg);
                    taskVo.getExLogList().add(exLog);
                }
            }
            // 遍历每个日期进行匹配
            for (LocalDate localDate : actualDateList) {
                // Each date is converted to midnight in the JVM default zone, the same conversion
                // used for MatchVo and ExLogVo dates.
                Date date = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
                // 初始化匹配VO和异常日志VO
                MatchVo matchVo = initMatchVo(personId, localDate, attFile);
                ExLogVo exLog = initExLogVo(taskVo, attFile, localDate);
                // 设置考勤相关信息
                CardMatchHelper.setAttMode(taskVo, date, matchVo);
                CardMatchHelper.setAttCard(taskVo, date, matchVo);
                CardMatchHelper.setTimeZone(taskVo, matchVo.getLocalDate(), matchVo);
                // 获取所有签卡记录
                matchVo.setAllSignCards(taskVo.getSignCardMap().get(personId));
                // 校验匹配合法性
                boolean isLegalMatch = isLegalMatch(attFile, matchVo, exLog, attFiles, detail, taskVo, actualDateList);
                // A failed legality check stops the remaining dates of this version only; the next
                // version in the loop is still processed.
                if (!isLegalMatch) {
                    break;
                }
                boolean isLegalSingleMatch = isLegalSingleMatch(matchVo, exLog, detail, taskVo, attFile);
                // A failed single-date check skips just this date.
                if (!isLegalSingleMatch) {
                    continue;
                }
                // Match results for the date are accumulated into the task-wide summary shared by
                // all persons.
                processSingleMatch(taskVo, matchVo, exLog, detail, taskVo.getSummary());
            }
        }
    }

    /**
     * 初始化匹配详情
     */
    private MatchDetailVo initMatchDetailVo(Long personId, MatchTaskVo taskVo, List<DynamicObject> attFiles) {
        MatchDetailVo detail = new MatchDetailVo();
        // Org and file identifiers come from the latest version, the last one after sorting; the
        // status starts as SUCCESS and later steps lower it.
        DynamicObject latestAttFile = attFiles.get(attFiles.size() - 1);
        detail.setOrgId(latestAttFile.getLong("org.id"));
        detail.setAttFileId(latestAttFile.getLong("id"));
        detail.setAttFileBoId(latestAttFile.getLong("boid"));
        detail.setAttPersonId(personId);
        detail.setTaskId(taskVo.getTaskId());
        detail.setSubTaskId(taskVo.getSubTaskId());
        detail.setMatchStatusEnum(MatchStatusEnum.SUCCESS);
        return detail;
    }

    private ExLogVo initExLogVo(MatchTaskVo taskVo, DynamicObject attFile, LocalDate localDate) {
        ExLogVo exLog = new ExLogVo();
        exLog.setMatchTaskId(taskVo.getTaskId());

        // The log's attFileId holds the version's boid, not its id, whereas MatchDetailVo stores
        // both separately.
        exLog.setAttFileId(attFile.getLong("boid"));
        exLog.setMatchDate(Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        exLog.setOrgId(attFile.getLong("org.id"));
        return exLog;
    }

    /**
     * The exception logs are saved first, then the dispatch task is called back; success is
     * reported unless the summary status equals "ERROR", ignoring case.
     */
    private static void saveTaskDetail(MatchTaskVo taskVo, boolean stop) {
        LOG.info("cardmatch,个人详情:size={},异常日志明细:exLogSize={}", taskVo.getDetailList().size(), taskVo.getExLogList().size());
        // 保存异常日志
        CardMatchHelper.saveMatchExLogs(taskVo, stop, taskVo.getExLogList());
        boolean success = !HRStringUtils.equalsIgnoreCase("ERROR", taskVo.getSummary().getStatus());
        CardMatchHelper.callBackDispatchTask(taskVo, taskVo.getSummary(), success, stop);
    }

    /**
     * 初始化匹配VO
     */
    private static MatchVo initMatchVo(Long personId, LocalDate localDate, DynamicObject attFile) {
        String attStatus = attFile.getString("atttag.attendstatus");
        MatchVo matchVo = new MatchVo();
        matchVo.setAttPersonId(personId);
        matchVo.setMatchDate(Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        matchVo.setLocalDate(localDate);
        // The week is stored as the ISO day-of-week number as text, "1" for Monday through "7" for
        // Sunday.
        matchVo.setWeek(String.valueOf(localDate.getDayOfWeek().getValue()));
        matchVo.setAttFileBoId(attFile.getLong("boid"));
        matchVo.setAttFileId(attFile.getLong("id"));
        matchVo.setAttStatus(attStatus);
        matchVo.setOrgId(attFile.getLong("org.id"));
        // The frozen period is copied from the version's wtteinfo onto every MatchVo built from
        // that version.
        matchVo.setFrozenStartDate(attFile.getDate("wtteinfo.frozenstartdate"));
        matchVo.setFrozenEndDate(attFile.getDate("wtteinfo.frozenenddate"));
        return matchVo;
    }

    /*
     * Decides whether one person's attendance day can be matched against clock records, then builds
     * the matched result into the shared task object. isLegalMatch checks the attendance file over the
     * whole period. isLegalSingleMatch checks one day and, through setMatchVoProperties, loads that
     * day's shift and take-card rule plus the previous and next day's onto the MatchVo.
     * processSingleMatch reads the shift set there and sends non-plan off shifts to processOffShift,
     * which works out a clocking window and produces a single-card or first/last multi-card result.
     * MatchTaskVo is the shared state: rule map, duty shifts, exception log list, detail list,
     * multi-card set and the per-person work start and end maps.
     */
    /**
     * 校验单人单天是否可以跑数，并设置班次及取卡规则
     */
    private static boolean isLegalSingleMatch(MatchVo matchVo, ExLogVo exLog, MatchDetailVo detailVo, MatchTaskVo taskVo, DynamicObject attFile) {
        // 人员考勤状态非【考勤中】，跳过
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus())) {
            // Any status other than the normal attendance code returns false without logging or
            // setting a match status, so the day is skipped silently.
            return false;
        }
        // A usablestatus of "-1", compared ignoring case, marks a discarded file; this is also a
        // silent skip.
        String usableStatus = attFile.getString("usablestatus");
        // 考勤档案失效，跳过
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus)) {
            return false;
        }
        // 人员考勤方式为免打卡，业务归集跳过
        if (!StringUtils.isEmpty(matchVo.getAttMode()) && AttModeEnum.NO_CARD.getCode().equals(matchVo.getAttMode())) {
            // Each failure description starts with the local date. The no-card mode is marked
            // NOT_ACCOUNT rather than FAIL, so it is not counted as a failed match.
            String msg = ResManager.loadKDString("人员考勤方式为免打卡。", "CardMatchServiceImpl_0", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 人员考勤方式未设置，业务归集失败
        if (StringUtils.isEmpty(matchVo.getAttMode())) {
            // An empty mode can only get here because the no-card branch above required a
            // non-empty mode.
            String msg = ResManager.loadKDString("人员考勤方式未设置。", "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 考勤档案未设置时区，归集失败
        if (null == matchVo.getTimeZoneId()) {
            String msg = ResManager.loadKDString("考勤档案未设置时区。", "CardMatchServiceImpl_1", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 人员考勤周期冻结，业务归集失败，人员考勤周期配置处理
        if (isFrozenDate(matchVo)) {
            String msg = ResManager.loadKDString("人员考勤周期已冻结。", "CardMatchServiceImpl_2", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            // After marking the day failed, retainFrozenDate records the frozen date on the task.
            CardMatchHelper.retainFrozenDate(matchVo, taskVo);
            return false;
        } else {
            // The shift history is looked up by attendance file BO id and match date; an empty
            // result means the person has no schedule for the day.
            Optional<Shift> shiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(),
                    matchVo.getMatchDate());
            // 人员未排班
            if (!shiftOptional.isPresent()) {
                String msg = ResManager.loadKDString("人员未排班", "CardMatchServiceImpl_3", "wtc-wtpm-business", new Object[0]);
                exLog.setDesc(matchVo.getLocalDate().toString() + msg);
                taskVo.getExLogList().add(exLog);
                detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
                return false;
            } else {
                Shift shift = shiftOptional.get();
                // The shift is set before the rule check, so it stays on matchVo even if the rule
                // lookup below fails.
                matchVo.setShift(shift);
                // 设置当天日类型BOID
                Optional<DutyShift> dutyShift = taskVo.getDutyShift().getDutyShift(matchVo.getAttFileBoId(),
                        matchVo.getMatchDate());
                // The date type id is set only when a duty shift exists for the day; otherwise the
                // earlier value is kept.
                dutyShift.ifPresent(value -> matchVo.setDateTypeId(value.getDateTypeModel().getId()));

                // 校验是不是存在取卡规则
                long ruleBoId = shift.getTakeCardRule().getId();
                // The rule map is keyed by the shift's take-card rule BO id. getDyDate gets that
                // list and the match date, and a null result is logged as the shift and rule not
                // agreeing.
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject takeCardRuleDy = SignCardCommonService.getDyDate(ruleList, matchVo.getMatchDate(), true);
                if (null == takeCardRuleDy) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则",
                                matchVo.getAttPersonId(), matchVo.getLocalDate());
                    }
                    //人员班次与取卡规则不一致
                    String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7",
                            "wtc-wtpm-business", new Object[0]);
                    exLog.setDesc(matchVo.getLocalDate().toString() + msg);
                    taskVo.getExLogList().add(exLog);
                    detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
                    return false;
                }
                // Reached only after every check has passed; it loads the current, previous and
                // next day rules before returning true.
                setMatchVoProperties(takeCardRuleDy, matchVo, taskVo);
            }
        }
        return true;
    }

    /**
     * 设置本人，前一天，后一天的取卡规则对象，避免后面继续取
     *
     * @param takeCardRuleDy 本人的取卡规则数据
     * @param matchVo        匹配数据对象
     * @param taskVo         任务数据对象
     */
    private static void setMatchVoProperties(DynamicObject takeCardRuleDy, MatchVo matchVo, MatchTaskVo taskVo) {
        //设置当前日的取卡规则对象
        TakeCardRule rule = setTakeCardRuleProperties(takeCardRuleDy, matchVo);
        // The current-day rule is always set here. The neighbouring day rules are set only when
        // that day has a shift and a matching rule row, otherwise they stay unset.
        matchVo.setTakeCardRule(rule);

        //前一天业务
        Date preDate = WTCDateUtils.getBeforeDate(matchVo.getMatchDate());
        Optional<Shift> preShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), preDate);
        if (preShiftOptional.isPresent()) {
            Shift preShift = preShiftOptional.get();
            // The previous shift is stored even when no rule row is found for it, so preShift can
            // be present while preTakeCardRule is not.
            matchVo.setPreShift(preShift);
            // 校验是不是存在取卡规则
            long ruleBoId = preShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject preTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, preDate, true);
            //设置前一天的取卡规则对象
            if (null != preTakeCardRuleDy) {
                TakeCardRule preRule = setTakeCardRuleProperties(preTakeCardRuleDy, matchVo);
                matchVo.setPreTakeCardRule(preRule);
            }
        }

        //后一天业务
        Date nextDate = WTCDateUtils.getNextDate(matchVo.getMatchDate());
        // The next day is handled the same way as the previous day, keyed by the next date.
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        if (nextShiftOptional.isPresent()) {
            Shift nextShift = nextShiftOptional.get();
            matchVo.setNextShift(nextShift);
            // 校验是不是存在取卡规则
            long ruleBoId = nextShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            //设置后一天的取卡规则对象
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                matchVo.setNextTakeCardRule(nextRule);
            }
        }
    }

    private static TakeCardRule setTakeCardRuleProperties(DynamicObject takeCardRuleDy, MatchVo matchVo) {
        // Copies the rule's fields into a plain TakeCardRule so later matching steps do not read
        // the dynamic object again.
        TakeCardRule takeCardRuleVo = new TakeCardRule();
        takeCardRuleVo.setId(takeCardRuleDy.getLong("boid"));
        // The config id is 0 when the takecardconfig reference is empty, so the nested id is never
        // read from a missing reference.
        takeCardRuleVo.setConfigId(null != takeCardRuleDy.get("takecardconfig") ? takeCardRuleDy.getLong("takecardconfig.id") : 0L);
        //非计划取卡相关
        takeCardRuleVo.setOffShift(takeCardRuleDy.getBoolean("isoff"));
        takeCardRuleVo.setOffShiftTaskCardMode(takeCardRuleDy.getString("offmode"));
        takeCardRuleVo.setContinueCard(takeCardRuleDy.getBoolean("iscontinuecard"));
        takeCardRuleVo.setOvertimeTakeCardMode(takeCardRuleDy.getBoolean("isotapplytakecard"));
        takeCardRuleVo.setCardShare(takeCardRuleDy.getBoolean("iscardshare"));
        takeCardRuleVo.setOffRefDayStart(takeCardRuleDy.getString("offrefdaystart"));
        // The start and end offsets are integers, each paired with a reference-day string that
        // states which day they count from.
        takeCardRuleVo.setOffShiftStart(takeCardRuleDy.getInt("takecardstarttime"));
        takeCardRuleVo.setOffRefDayEnd(takeCardRuleDy.getString("offrefdayend"));
        takeCardRuleVo.setOffShiftEnd(takeCardRuleDy.getInt("takecardendtime"));

        //请假差异
        takeCardRuleVo.setVaApplyTakeCard(takeCardRuleDy.getBoolean("isvaapplytakecard"));
        takeCardRuleVo.setIntersectionRule(takeCardRuleDy.getBoolean("intersectionrule"));

        //行政外出
        takeCardRuleVo.setTpApplyTakeCard(takeCardRuleDy.getBoolean("istpapplytakecard"));

        //加班差异
        takeCardRuleVo.setOtDelayRange(takeCardRuleDy.getInt("otdelayrange"));

        //其他
        takeCardRuleVo.setVaDelayRange(takeCardRuleDy.getInt("vadelayrange"));
        takeCardRuleVo.setTpDelayRange(takeCardRuleDy.getInt("tpdelayrange"));
        takeCardRuleVo.setRestCardShare(takeCardRuleDy.getBoolean("isrestcardshare"));
        //班次时段取卡规则实体
        DynamicObjectCollection ruleEntry = takeCardRuleDy.getDynamicObjectCollection("wtbd_tcardruleentry");
        // One TimeSeq is built per rule entry row, in collection order, each holding the
        // before/after scopes and rules for the segment's start and end.
        List<TimeSeq> timeSeqList = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen(entry.getString("stakecardsamelen"));
            //结束时间
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen(entry.getString("etakecardsamelen"));
            timeSeqList.add(timeSeq);
        }
        takeCardRuleVo.setTimeSeqList(timeSeqList);
        return takeCardRuleVo;
    }

    /**
     * 校验是否是合法数据
     */
    private static boolean isLegalMatch(DynamicObject attFileDy, MatchVo matchVo, ExLogVo exLog
            , List<DynamicObject> attFiles, MatchDetailVo detailVo, MatchTaskVo taskVo
            , List<LocalDate> actualDateList) {
        // Precondition: actualDateList must be non-empty. Its first and last dates form the
        // "first~last" prefix of every message here.
        String start = actualDateList.get(0).toString();
        String end = actualDateList.get(actualDateList.size() - 1).toString();
        //人员在考勤区间内考勤方式未设置
        if (null == taskVo.getAttModeMap().get(matchVo.getAttFileBoId())) {
            String msg = ResManager.loadKDString("人员考勤方式未设置。", "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 校验人员考勤状态
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus()) && attFiles.size() == 1) {
            // A stopped attendance status fails the check only when the person has exactly one
            // attendance file; with several files the check passes.
            String msg = ResManager.loadKDString("人员停止考勤", "CardMatchServiceImpl_5", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 校验考勤档案可用状态
        String usableStatus = attFileDy.getString("usablestatus");
        // The discarded-file check has the same single-file condition, and its message uses fixed
        // tip text with no date range.
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus) && attFiles.size() == 1) {
            exLog.setDesc(CardMatchKDString.attFileUseDiscardTips());
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        return true;
    }

    private static void processSingleMatch(MatchTaskVo taskVo, MatchVo matchVo,
                                           ExLogVo exLog, MatchDetailVo detailVo, TaskSummaryVo summary) {
        try {
            // Only off shifts flagged as non-plan take the off-shift path. Off shifts without the
            // flag, and working shifts, go through processNotOffShift.
            boolean isOff = matchVo.getShift().isOff();
            boolean success;
            if (isOff && matchVo.getShift().getOffNonPlan()) {
                //非计划班
                success = processOffShift(taskVo, matchVo);
            } else {
                //计划班
                success = processNotOffShift(taskVo, matchVo, exLog, detailVo, summary);
            }
            // processOffShift only returns true, so a false here comes from the planned path; the
            // failure is recorded by both file BO id and person id.
            if (!success) {
                summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
                summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            }
        } catch (Exception ex) {
            //处理跑数异常【异常日志】
            exLog.setDesc(ResManager.loadKDString("系统原因中断，网络异常。", "CardMatchServiceImpl_6",
                    "wtc-wtpm-business", new Object[0]));
            // Any exception is logged, the detail is marked FAIL and added to the detail list, and
            // then it is rethrown wrapped with an empty code and the original message, so the
            // caller's run stops.
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            //记录失败明细
            taskVo.getDetailList().add(detailVo);
            //输出异常
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * 非计划班处理
     *
     * @param taskVo             跑数服务的数据对象
     * @param matchVo            本次跑数的人和日期
     */
    private static boolean processOffShift(MatchTaskVo taskVo, MatchVo matchVo) {
        //----------------------------------------1.计划取卡范围----------------------------------------
        //生成非计划取卡的范围（根据规则）
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        //下一次班次是否计划（如果是计划的话就需要更改结束时间）
        Date nextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 1);
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        // Only a next-day shift that is not non-plan can cap the window, and it does so through
        // its first must-sign point.
        if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
            Shift nextShift = nextShiftOptional.get();
            // 校验是不是存在取卡规则(这里使用的是次日的规则)
            long ruleBoId = nextShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                //次日的必打卡点
                List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(),
                        nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextDate));
                if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                    //取次日第一个必打卡点
                    MustSignInfoVo infoVo = shiftMustSignList.get(0);
                    // A missing time-zone record or missing point leaves the range end unchanged.
                    TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextDate), matchVo);
                    if (null != infoVo && null != timeZoneVo) {
                        //将必须打卡点转换为UTC时区的打卡时间
                        infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                        //比较次日必打卡点的UTC时间是否<rangeEnd
                        if (infoVo.getAbsoluteSignUtc().isBefore(offRangeVo.getRangeEnd())) {
                            offRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                        }
                    }
                }
            }
        }

        //----------------------------------------2.根据班次生成多卡策略中的点标及打卡时间----------------------------------------
        ShiftVo shiftVo = generateOffShiftVo(taskVo, matchVo, offRangeVo);
        //----------------------------------------3.处理是否计划与必打卡点之间的关系----------------------------------------
        //非计划班次 前置或者后置必打点(班次存在前置计划班次，并且前置班次的末次必打点还要大于计算的rangeStart，就否定计算的rangeStart,采用班次的前置末次必打点)
        if (null != shiftVo.getPreMustSignLast() && shiftVo.getPreMustSignLast().isAfter(offRangeVo.getRangeStart())) {
            // For example, with a range start of 06:00 and the previous shift's last must-sign at
            // 07:30, the start moves to 07:30 and the first must-sign point becomes 07:30, so the
            // shifts do not overlap.
            offRangeVo.setRangeStart(shiftVo.getPreMustSignLast());
            shiftVo.setMustSignFirst(shiftVo.getPreMustSignLast());
        }
        if (null != shiftVo.getNextMustSignFirst() && shiftVo.getNextMustSignFirst().isBefore(offRangeVo.getRangeEnd())) {
            // By the same logic, a next-shift first must-sign point earlier than the range end
            // pulls the end back to that point.
            offRangeVo.setRangeEnd(shiftVo.getNextMustSignFirst());
            shiftVo.setMustSignLast(shiftVo.getNextMustSignFirst());
        }
        //获取范围内的所有打卡记录
        List<SignCard> signCardList = null != matchVo.getAllSignCards() ? matchVo.getAllSignCards().stream()
                .filter(signCard -> null != signCard.getSignPointUtc()
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeStart()) >= 0
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeEnd()) <= 0)
                .collect(Collectors.toList()) : null;
        //单卡
        if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            //取卡后的单卡数据结果
            SignCard signCard = CardMatchHelper.getOffShiftOnceSignCard(matchVo, offRangeVo.getRangeStart(),
                    offRangeVo.getRangeEnd(), shiftVo, signCardList);
            // The single card chosen from the window and the shift view is saved on the task.
            CardMatchHelper.saveOnceCard(taskVo, true, signCard, matchVo);
        } else if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            //----------------------------------------处理多卡逻辑----------------------------------------
            //初始化多卡策略
            MultiCard multiCard = CardMatchHelper.initOffMultiCard(matchVo);
            //根据班次生成多卡策略包含的明细
            List<MultiCardEntry> entryList = setMultiCardEntryForOffShift(taskVo, matchVo, signCardList, shiftVo, offRangeVo);
            // The entries are attached before the multi-card is added to the task set. Attendance
            // modes other than single or multi-card produce no result here but still return true.
            multiCard.setEntryList(entryList);
            taskVo.getMultiCardSet().add(multiCard);
        }
        return true;
    }

    /*
     * 根据班次生成多卡策略包含的明细
     *
     * @param taskVo              跑数服务的数据对象
     * @param matchVo 跑数对象
     * @param signCardList 范围内的有效打卡数据
     * @param shiftVo 班次属性对象
     * @param offRangeVo 非计划取卡范围
     */
    private static List<MultiCardEntry> setMultiCardEntryForOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                                                     List<SignCard> signCardList, ShiftVo shiftVo,
                                                                     OffRangeVo offRangeVo) {
        // Capacity two because the loop always adds exactly one first entry and one last entry.
        List<MultiCardEntry> entryList = new ArrayList<>(2);
        LocalDateTime firstDateTime = null;//首次打卡时间
        // 循环首末各一次 首：0  末：1
        for (int index = 0; index <= 1; index++) {
            // A fresh entry is made on each pass, carrying the person id and local date.
            MultiCardEntry multiEntry = new MultiCardEntry();
            multiEntry.setAttPersonId(matchVo.getAttPersonId());
            multiEntry.setMatchDate(matchVo.getLocalDate());

            boolean first = index == 0;
            //1.设置点标属性
            fillMultiEntryForPointTag(taskVo, matchVo, multiEntry, first, shiftVo);
            //2.处理交集取卡规则
            fillMultiEntryForIntersectionOffShift(taskVo, matchVo, multiEntry, first, shiftVo);
            // 明细已带出打卡时间时直接使用
            if (null != multiEntry.getMultiPointUtc()) {
                // The point-tag or intersection fill has already set a point, so no card search is
                // done. The point is kept as the reference time.
                firstDateTime = multiEntry.getMultiPointUtc();
            } else {
                // On the first pass firstDateTime is still null. On the last pass it holds the
                // first card's time, or the fallback set below.
                SignCard signCard = getOffShiftSignCard(matchVo, first, signCardList, firstDateTime, shiftVo, offRangeVo, taskVo);
                if (first && null != signCard) {
                    firstDateTime = signCard.getSignPointUtc();
                }
                //首次未取到卡时，取前一次班次最后一次打卡时间
                if (first && null == signCard) {
                    // When no first card is found, the previous shift's last sign point becomes
                    // the reference, so the last pass still has one.
                    firstDateTime = CardMatchHelper.getPreShiftLastSignPoint(shiftVo);
                }
                //填充明细
                if (null != signCard) {
                    // The entry is filled only when a card was found. It is added either way, so
                    // entryList always has two entries.
                    fillMultiEntryForSignCard(signCard, multiEntry, matchVo, taskVo, first);
                }
                // 无论打卡是否为空，始终放入明细实体
            }
            entryList.add(multiEntry);
        }
        //保存最早时间
        Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
        // The per-person map keyed by local date is created when missing and put back below, so a
        // new map gets registered on the task.
        if (null == workStartMap) {
            workStartMap = new HashMap<>(16);
        }
        // The first entry's point may be null when no card or preset point was found; that null is
        // what gets stored.
        workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
        taskVo.getWorkStartMap().put(matchVo.getAttPersonId(), workStartMap);
        //保存最末时间
        Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
        if (null == workEndMap) {
            workEndMap = new HashMap<>(16);
        }
        // With two entries, the last index is 1, which holds the last-card point.
        workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
        taskVo.getWorkEndMap().put(matchVo.getAttPersonId(), workEndMap);
        return entryList;
    }

    /*
     * Matches one attendance person's raw clock records for one day against that day's shift, using
     * the take-card rule's must-sign points. processNotOffShift is the entry path. It checks that a
     * rule and must-sign points exist and takes boundaries from the previous and next day's shifts. It
     * then converts the points to UTC, works out a search window, filters the person's cards into it
     * and hands them to multi-card or once-card processing. The other helpers build UTC ranges for
     * off-shift matching, pick a first or last card, and fill MultiCardEntry objects. All results are
     * written into the shared MatchTaskVo maps and lists, keyed by person and date.
     */
    /**
     * Apart from the logger, the class holds no state of its own; every method reads and writes
     * through the MatchTaskVo, MatchVo and ShiftVo it is given.
     */
    /**
     * 日志器
     */

    /**
     * Only the first (on-duty) side is filled here, from the day's on-sign card held in the task;
     * a false first does nothing.
     */
    private static void fillMultiEntryForIntersectionOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                                              MultiCardEntry multiEntry, boolean first, ShiftVo shiftVo) {
        // An entry that already has an effective point is left as it is, so whichever fill ran
        // earlier wins.
        if (null != multiEntry.getEffectivePoint()) {
            return;
        }
        if (first) {
            Map<LocalDate, SignCard> onSignCardMap = taskVo.getOnSignMap()
                    .get(matchVo.getAttPersonId());
            // A missing per-person map or a missing card for the match date means there is nothing
            // to fill.
            if (null == onSignCardMap || null == onSignCardMap.get(matchVo.getLocalDate())) {
                return;
            }
            SignCard signCard = onSignCardMap.get(matchVo.getLocalDate());
            // A null preMustSignLast means there is no earlier bound. isBefore is strict: with
            // preMustSignLast at 08:00 UTC, a card at 07:50 is skipped and a card at exactly 08:00
            // is used.
            if (null == shiftVo.getPreMustSignLast()
                    || !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
                fillMultiCard(signCard, multiEntry, matchVo);
            }

        }
    }

    /**
     * Copies the card's point, UTC time, zone, source, device and business fields into the entry,
     * and derives the point tag from the UTC time, the match date and the time difference. It then
     * records the card's UTC time as the person's work start (first) or work end for that date in
     * the task's shared maps.
     */
    private static void fillMultiEntryForSignCard(SignCard signCard, MultiCardEntry entry,
                                                  MatchVo matchVo, MatchTaskVo taskVo, boolean first) {
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setMultiPointUtc(signCard.getSignPointUtc());
        entry.setTimeZoneId(signCard.getTimeZoneId());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(),
                matchVo.getLocalDate(), matchVo.getTimeDiff());
        entry.setPointTag(pointTag);
        // When the card has no id, the entry keeps whatever sign-card id it already held.
        if (signCard.getId() != null) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        //保存员工每日首末打卡点
        if (first) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap()
                    .get(matchVo.getAttPersonId());
            // The inner map is created on first use and put back below, so later dates for the
            // same person land in the same map; a second call for the same person and date
            // overwrites the time.
            if (null == workStartMap) {
                workStartMap = new HashMap<>(16);
            }
            workStartMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkStartMap()
                    .put(matchVo.getAttPersonId(), workStartMap);
        } else {
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap()
                    .get(matchVo.getAttPersonId());
            if (null == workEndMap) {
                workEndMap = new HashMap<>(16);
            }
            workEndMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkEndMap()
                    .put(matchVo.getAttPersonId(), workEndMap);
        }
    }

    /**
     * Applies manually tagged points stored per person and date under the keys "start" and "end".
     * The start tag is used only for the first side and the end tag only for the last side. With
     * no tags for the person or date the entry is untouched.
     */
    private static void fillMultiEntryForPointTag(MatchTaskVo taskVo, MatchVo matchVo,
                                                  MultiCardEntry multiEntry, boolean first, ShiftVo shiftVo) {
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null == tagMap) {
            return;
        }
        Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
        if (null == map) {
            return;
        }
        // Sharing is true only when a take-card rule exists and has card sharing enabled; a null
        // rule counts as not shared.
        boolean shiftShare = null != matchVo.getTakeCardRule() && matchVo.getTakeCardRule().isCardShare();
        PointTagLog start = map.get("start");
        if (null != start && first) {
            fillMultiCardManualStart(multiEntry, shiftVo, start, shiftShare);
        }

        PointTagLog end = map.get("end");
        if (null != end && !first) {
            fillMultiCardManualEnd(multiEntry, shiftVo, end, shiftShare);
        }

    }

    /**
     * 按上班或下班获取打卡记录，先按交叉规则获取，没有获取到，则按非排班取卡范围获取
     */
    private static SignCard getOffShiftSignCard(MatchVo matchVo, boolean first,
                                                List<SignCard> signCardList, LocalDateTime firstDateTime,
                                                ShiftVo shiftVo,
                                                OffRangeVo offRangeVo, MatchTaskVo taskVo) {
        // A null or empty list returns null before any rule lookup.
        if (CollectionUtils.isEmpty(signCardList)) {
            return null;
        }
        SignCard signCard;
        if (first) {
            // The index 0 asks the intersection lookup for the on-duty side and 1 (below) for the
            // off-duty side; only when that finds nothing does the off-shift range lookup run.
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 0,
                    firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftFirstSignCard(offRangeVo, shiftVo, matchVo,
                        signCardList);
            }

        } else {
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 1,
                    firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftLastSignCard(offRangeVo, shiftVo, matchVo,
                        signCardList, firstDateTime);
            }
        }

        return signCard;
    }

    /**
     * Chooses the rule, date, shift and time difference of the previous or next day when refDay
     * names that day, otherwise those of the match day itself. It turns the rule's off-shift
     * offsets into a UTC range and lets an optional plugin replace them first.
     */
    private static OffRangeVo genOffRangeVo(String refDay, MatchVo matchVo, MatchTaskVo taskVo) {
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        LocalDate localDate = matchVo.getLocalDate();
        Shift shift = matchVo.getShift();
        int timeDiff = matchVo.getTimeDiff();
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getPreTakeCardRule();
            localDate = matchVo.getLocalDate().minusDays(1);
            shift = matchVo.getPreShift();
            timeDiff = matchVo.getPreTimeDiff();
        } else if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getNextTakeCardRule();
            localDate = matchVo.getLocalDate().plusDays(1);
            shift = matchVo.getNextShift();
            timeDiff = matchVo.getNextTimeDiff();
        }
        // 日期偏移值
        int start = takeCardRule.getOffShiftStart();
        int end = takeCardRule.getOffShiftEnd();
        // 已知时间段且开始参照日期是前一天，时间值为负数，且偏移到前一天
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, takeCardRule.getOffRefDayStart())) {
            // The result is negative, so plusSeconds below moves the start back before localDate's
            // midnight.
            start = -(CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT - start);
        }
        // 已知时间段且结束参照日期是后一天
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, takeCardRule.getOffRefDayEnd())) {
            end = CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT + end;
        }
        // The event carries person, date, file id, shift id and the two offsets; the range is read
        // back from the event afterwards whether or not a plugin ran.
        OffShiftTakeCardRangeEvent param =
                new OffShiftTakeCardRangeEvent(matchVo.getAttPersonId(), localDate,
                        matchVo.getAttFileBoId(), shift.getId(), start, end);
        // 存在非排班取卡范围插件时，由插件调整取卡范围
        if (null != taskVo.getOffShiftExtWTCPluginProxy()) {
            taskVo.getOffShiftExtWTCPluginProxy().invokeReplace(plugin ->
                    adjustOffShiftTakeCardRange(param, plugin));
        }
        start = param.getRangeStartSecords();
        end = param.getRangeEndSecords();
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,off shift rangeStart：{},rangeEnd：{}", start, end);
        }
        //按时差换算为UTC时间
        LocalDateTime startDateTime = localDate.atStartOfDay()
                .plusSeconds(start);
        // The time difference is hours ahead of UTC, so subtracting it gives UTC; the end is
        // converted the same way.
        LocalDateTime startUtc = startDateTime.minusHours(timeDiff);

        LocalDateTime endDateTime = localDate.atStartOfDay()
                .plusSeconds(end);
        LocalDateTime endUtc = endDateTime.minusHours(timeDiff);

        OffRangeVo offRangeVo = new OffRangeVo();
        offRangeVo.setRangeStart(startUtc);
        offRangeVo.setRangeEnd(endUtc);
        return offRangeVo;
    }

    /**
     * Returns false after recording a failure, or true once the cards have been handed to the
     * attendance-mode processing. A failure adds the date-prefixed message to the exception log,
     * adds the file and person ids to the summary's fail sets, and marks the detail FAIL.
     */
    private static boolean processNotOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                              ExLogVo exLog,
                                              MatchDetailVo detailVo, TaskSummaryVo summary) {
        String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7",
                "wtc-wtpm-business", new Object[0]);
        // 1 常规校验
        if (null == matchVo.getShift().getTakeCardRule()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则", matchVo.getAttPersonId(),
                        matchVo.getLocalDate());
            }
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        //取卡规则中时间段
        List<TimeSeq> timeSeqList = matchVo.getTakeCardRule().getTimeSeqList();
        // 2 必打卡点
        List<MustSignInfoVo> shiftMustSignList =
                CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(),
                        timeSeqList, matchVo.getLocalDate());
        // 4 校验
        if (CollectionUtils.isEmpty(shiftMustSignList)) {
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 5 必打卡点
        MustSignInfoVo preShiftLatestEndTimeMustSign = null;
        TakeCardRule preTakeCardRule = matchVo.getPreTakeCardRule();
        Shift preShift = matchVo.getPreShift();
        // The previous day counts only when it is a shift other than off-non-plan and has its own
        // rule; its must-sign points are computed for the day before.
        if (preShift != null && !preShift.getOffNonPlan() && preTakeCardRule != null) {
            List<TimeSeq> preTimeSeqList = preTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> preShiftMustSignList =
                    CardMatchHelper.getShiftMustSignList(preShift.getShiftDetailList(), preTimeSeqList,
                            matchVo.getLocalDate().minusDays(1));
            if (WTCCollections.isNotEmpty(preShiftMustSignList)) {
                // 前一天排班最晚的下班点，最后一个下班点（获取最晚的下班卡）
                preShiftLatestEndTimeMustSign = preShiftMustSignList.stream()
                        .filter(mustSign -> !mustSign.getSignOn())
                        .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign))
                        .orElse(null);
            }
        }
        // When the previous day is an off-non-plan shift, the first block was skipped, and the
        // boundary becomes an off-duty point at today's midnight.
        if (preShiftLatestEndTimeMustSign == null && preShift != null && preShift.getOffNonPlan()) {
            MustSignInfoVo boundaryMustSign = new MustSignInfoVo();
            boundaryMustSign.setSignOn(false);
            boundaryMustSign.setAbsoluteSign(matchVo.getLocalDate().atStartOfDay());
            preShiftLatestEndTimeMustSign = boundaryMustSign;
        }
        // 后一天排班最早的上班打卡点（获取最早的上班卡）
        MustSignInfoVo nextShiftEarliestStartTimeMustSign = null;
        Shift nextShift = matchVo.getNextShift();
        TakeCardRule nextTakeCardRule = matchVo.getNextTakeCardRule();
        // The next day is handled the same way, keeping its earliest on-duty point.
        if (nextShift != null && !nextShift.getOffNonPlan() && nextTakeCardRule != null) {
            List<TimeSeq> nextTimeSeqList = nextTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> nextShiftMustSignList =
                    CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(), nextTimeSeqList,
                            matchVo.getLocalDate().plusDays(1));
            if (WTCCollections.isNotEmpty(nextShiftMustSignList)) {
                nextShiftEarliestStartTimeMustSign = nextShiftMustSignList.stream()
                        .filter(MustSignInfoVo::getSignOn)
                        .min(Comparator.comparing(MustSignInfoVo::getAbsoluteSign))
                        .orElse(null);
            }

        }
        // If today's latest off-duty point falls at 02:00 the next day, that becomes the on-duty
        // boundary; if it falls at 18:00 today, the next day's midnight is used instead.
        if (nextShiftEarliestStartTimeMustSign == null && nextShift != null && nextShift.getOffNonPlan()) {
            MustSignInfoVo boundaryMustSign = new MustSignInfoVo();
            boundaryMustSign.setSignOn(true);
            // 当天排班中最晚一次下班打卡点跨到后一天时，以其作为上班卡边界，否则取后一天零点
            MustSignInfoVo latestOffDuty = shiftMustSignList.stream().filter(m -> !m.getSignOn())
                    .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign)).orElse(null);
            if (latestOffDuty != null && latestOffDuty.getAbsoluteSign().toLocalDate().isAfter(matchVo.getLocalDate())) {
                boundaryMustSign.setAbsoluteSign(latestOffDuty.getAbsoluteSign());
            } else {
                boundaryMustSign.setAbsoluteSign(matchVo.getLocalDate().plusDays(1).atStartOfDay());
            }
            nextShiftEarliestStartTimeMustSign = boundaryMustSign;
        }
        // UTC time, time difference and zone must be set before the range steps below, which
        // receive this same list.
        for (MustSignInfoVo info : shiftMustSignList) {
            info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
            info.setTimeDiff(matchVo.getTimeDiff());
            info.setTimeZoneId(matchVo.getTimeZoneId());
        }
        // The two range steps run in this order, and only the second is given the previous and
        // next day boundaries.
        processTakeRangeForVaBill(shiftMustSignList, matchVo, taskVo);

        processTakeRangeForTpBill(shiftMustSignList, matchVo, taskVo,
                preShiftLatestEndTimeMustSign, nextShiftEarliestStartTimeMustSign);

        // 8 排班用于匹配的打卡参数
        matchVo.setShiftMustSignList(shiftMustSignList);
        ShiftVo shiftVo = generateShiftVo(taskVo, shiftMustSignList, matchVo);
        //取卡范围开始时间
        LocalDateTime beginTime = getSearchCardBeginPoint(matchVo, timeSeqList, shiftVo,
                matchVo.getShift(), shiftMustSignList);
        //取卡范围结束时间
        LocalDateTime endTime = getSearchCardEndPoint(matchVo, timeSeqList, shiftVo,
                matchVo.getShift(), shiftMustSignList);
        //获取取卡范围内的原始打卡记录
        List<SignCard> signCardList = null != matchVo.getAllSignCards() ? matchVo
                .getAllSignCards().stream()
                .filter(signCard -> null != signCard.getSignPointUtc()
                        && signCard.getSignPointUtc().compareTo(beginTime) >= 0
                        && signCard.getSignPointUtc().compareTo(endTime) <= 0)
                .collect(Collectors.toList()) : null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,beginTime[{}],endTime[{}],signcardsize={}", beginTime,
                    endTime, null != signCardList ? signCardList.size() : 0);
        }
        //判断是多卡,还是单卡
        if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            processMultiCard(taskVo, matchVo, signCardList, shiftVo);
        } else if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            processOnceCard(taskVo, matchVo, signCardList, shiftVo);
        }

        return true;
    }

    /*
     * Widens the allowed punch windows of a shift's required sign points when bills cover those
     * points, and fills a multi-card record for a shift by matching punches to each point. For bills
     * checked through the TP methods, every interval covering a point is merged into one span, and the
     * point's before or after window grows by the minutes to the span's edge. For VA bills, a sign-on
     * point grows its after window to the latest qualifying bill end, and a sign-off point grows its
     * before window to the earliest qualifying bill start. Both paths change the MustSignInfoVo
     * objects in place. The multi-card path builds a card, fills its entries, registers it in the task
     * and then runs the check step. It also records each person's first and last matched points per
     * date in the task's shared maps.
     */
    /**
     * Static helpers take their state from the MatchVo and MatchTaskVo arguments and write results
     * back into those objects, so callers see the widened scopes and filled entries afterwards.
     */
    /**
     * Used here only to trace how many punches fall inside each sign window, and only when debug
     * logging is on.
     */

    /**
     * 计算假勤交叉信息
     */
    private static void processTakeRangeForTpBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
        MatchTaskVo taskVo, MustSignInfoVo preShiftLatestEndTimeMustSign,
        MustSignInfoVo nextShiftEarliestStartTimeMustSign) {
        //计算TP
        List<TpBillWithTimeVo> tpBillList = taskVo.getTpBillMap().get(matchVo.getAttFileBoId());

        // 取卡规则未启用单据取卡、无必签点或无单据时不处理
        if (!matchVo.getTakeCardRule().isTpApplyTakeCard()
                || CollectionUtils.isEmpty(shiftMustSignList)
                || tpBillList == null || tpBillList.size() == 0) {
            // The rule getter is called before any null check, so matchVo must already carry a
            // TakeCardRule.
            return;
        }
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();

        // 遍历班次上、下班必签点，在单据的绝对开始时间和绝对结束时间范围内，扩大该必签点的允许签到时间范围
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            // The index is used to find this point's neighbours; indexOf returns the first element
            // equal to mustSign, so the list is expected to hold distinct points.
            int index = shiftMustSignList.indexOf(mustSign);
            // 1、找到包含对应必签点的单据，一条必签点可对应多条单据
            List<TpEntryValidTimeVo> containAbsoluteSignList = new ArrayList<>(1);
            for (TpBillWithTimeVo timeVo : tpBillList) {
                List<TpBillEntryEntityValidVo> entryEntities = timeVo.getEntryEntities();
                if (CollectionUtils.isEmpty(entryEntities)) {
                    continue;
                }
                for (TpBillEntryEntityValidVo entityValidVo : entryEntities) {
                    List<TpEntryValidTimeVo> validTimeVoList = entityValidVo.getVaEntryValidTimeVoList();
                    if (CollectionUtils.isEmpty(validTimeVoList)) {
                        continue;
                    }
                    // The sign point is converted but not truncated, while the interval bounds are
                    // cut to the minute inside the filter, so a point at 09:00:30 is still covered
                    // by an interval ending at 09:00:45.
                    filterTpEntryValidTimeVo(validTimeVoList, WTCDateUtils.toDate(mustSign.getAbsoluteSign()), containAbsoluteSignList);
                }
            }
            if (CollectionUtils.isEmpty(containAbsoluteSignList)) {
                continue;
            }
            // 2、找出单据中的最小开始时间和最大结束时间
            List<Date> startList = containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getStartDateTime).collect(Collectors.toList());
            List<Date> endList = containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getEndDateTime).collect(Collectors.toList());
            // Merges all covering intervals into one span: intervals 08:00-12:00 and 09:30-14:00
            // that both cover a 10:00 point give 08:00-14:00.
            Date earliestStartDate = WTCDateUtils.getMinDate(startList.toArray(new Date[]{}));
            Date latestEndDate = WTCDateUtils.getMaxDate(endList.toArray(new Date[]{}));
            if (earliestStartDate == null || latestEndDate == null) {
                continue;
            }

            // 3、找到上一个必签点和下一个必签点
            MustSignInfoVo preMustSign = WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).isPresent()
                    ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).get() : null;
            MustSignInfoVo nextMustSign = WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).isPresent()
                    ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).get() : null;
            //第一个必签点取上一个班次的必签信息
            if (index == 0) {
                preMustSign = preShiftLatestEndTimeMustSign;
            }
            //最后一个必签点取下一个班次的必签信息
            if (index == shiftMustSignList.size() - 1) {
                nextMustSign = nextShiftEarliestStartTimeMustSign;
            }

            // 4、判断上一个必签点、下一个必签点与最小开始时间和最大结束时间的关系
            // 上一个必签点与最小开始时间和最大结束时间的关系
            boolean preMustSignBetweenStartAndEndTime = isMustSignBetweenStartAndEndDate(preMustSign, earliestStartDate, latestEndDate);
            // 下一个必签点与最小开始时间和最大结束时间的关系
            boolean nextMustSignBetweenStartAndEndTime = isMustSignBetweenStartAndEndDate(nextMustSign, earliestStartDate, latestEndDate);

            // The isTpApplyTakeCard part is already true past the early return, so this flag
            // depends on whether the delay range is positive.
            boolean isSetTpDelayRange = takeCardRule != null && takeCardRule.isTpApplyTakeCard()
                    && takeCardRule.getTpDelayRange() != null
                    && takeCardRule.getTpDelayRange() > 0;

            // 5、更新必签扩展范围
            // 如果上一个必签点不在开始时间和结束时间之间
            if (!preMustSignBetweenStartAndEndTime) {
                // 需要修改本必签点的前面时间范围
                Date mustSignTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                // 单据最早开始时间到本必签点的分钟数
                long diffLong = mustSignTime.getTime() - earliestStartDate.getTime();
                // The interval covers the point at minute precision, so truncating division gives
                // zero or a positive number of minutes.
                int diffInt = (int) (diffLong / 60000L);
                if (mustSign.getSignOn()) {
                    if (isSetTpDelayRange) {
                        mustSign.setsBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.setsBeforeScope(mustSign.getsBeforeScope() + diffInt);
                    }
                } else {
                    if (isSetTpDelayRange) {
                        mustSign.seteBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
                    }
                }
            }

            // 如果下一个必签点不在开始时间和结束时间之间
            if (!nextMustSignBetweenStartAndEndTime) {
                // 需要修改本必签点的后面时间范围
                Date mustSignTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());

                // Symmetric to the start side: a point at 18:00 and a span ending 20:15 give 135
                // minutes added after the point.
                long diffLong = latestEndDate.getTime() - mustSignTime.getTime();
                int diffInt = (int) (diffLong / 60000L);

                if (mustSign.getSignOn()) {
                    if (isSetTpDelayRange) {
                        mustSign.setsAfterScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
                    }
                } else {
                    if (isSetTpDelayRange) {
                        mustSign.seteAfterScope(takeCardRule.getTpDelayRange() + diffInt);
                    } else {
                        mustSign.seteAfterScope(mustSign.geteAfterScope() + diffInt);
                    }
                }
            }
        }
        return;
    }

    /**
     * Returns false for a missing neighbour or missing times, which the caller treats as "outside"
     * and so widens that side.
     */
    private static boolean isMustSignBetweenStartAndEndDate(MustSignInfoVo mustSignInfoVo, Date startDate, Date endDate) {
        if (mustSignInfoVo == null || mustSignInfoVo.getAbsoluteSign() == null || startDate == null || endDate == null) {
            return false;
        }
        Date absoluteSign = WTCDateUtils.toDate(mustSignInfoVo.getAbsoluteSign());
        // Only the span bounds are cut to the minute; the sign point keeps its seconds, matching
        // the rule used in the filter.
        Date tpStart = WTCDateUtils.cutDateSecondAndMillisecond(startDate);
        Date tpEnd = WTCDateUtils.cutDateSecondAndMillisecond(endDate);
        // 该时间在考勤的绝对开始时间和绝对结束时间范围内， 包含端点
        return !tpStart.after(absoluteSign) && !tpEnd.before(absoluteSign);
    }

    /**
     * Appends to the caller's list instead of returning a new one, so matches accumulate across
     * all bills and entries for one point; intervals flagged by getOffNonPlan or with a null bound
     * are skipped.
     */
    private static void filterTpEntryValidTimeVo(List<TpEntryValidTimeVo> validTimeVoList, Date absoluteSign,
        List<TpEntryValidTimeVo> containAbsoluteSignList) {
        for (TpEntryValidTimeVo validTimeVo : validTimeVoList) {
            if (validTimeVo.getOffNonPlan()) {
                continue;
            }
            if (null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()) {
                continue;
            }
            Date tpStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
            Date tpEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
            // 该时间在考勤的绝对开始时间和绝对结束时间范围内， 包含端点
            if (!tpStart.after(absoluteSign) && !tpEnd.before(absoluteSign)) {
                containAbsoluteSignList.add(validTimeVo);
            }
        }
    }

    /**
     * 根据va单据计算交叉取卡范围
     */
    private static void processTakeRangeForVaBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
        MatchTaskVo taskVo) {
        // 取卡规则未启用va单据取卡时不处理
        if (!matchVo.getTakeCardRule().isVaApplyTakeCard()) {
            return;
        }
        // Each sign-on point reads the element after it and each sign-off point the element before
        // it with a direct get, so the list must alternate so that sign-on is never last and
        // sign-off is never first.
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            int index = shiftMustSignList.indexOf(mustSign);
            if (mustSign.getSignOn()) {
                MustSignInfoVo nextSignOff = shiftMustSignList.get(index + 1);
                //取上班必签之后的下一个必签点的绝对时间作为上限，与单据做交集运算取有效的结束时间
                LocalDateTime signOffPoint = nextSignOff.getAbsoluteSign();
                // The next point's time is the upper limit: only bills ending before it can
                // stretch this sign-on window.
                genVaBillSignOnAfterRange(matchVo, mustSign, signOffPoint, taskVo);
            } else {
                //取下班必签之前的上一个必签点的绝对时间作为下限，与单据做交集运算取有效的开始时间
                MustSignInfoVo preSignOn = shiftMustSignList.get(index - 1);
                LocalDateTime signOnPoint = preSignOn.getAbsoluteSign();
                // The previous point's time is the lower limit: only bills starting after it can
                // stretch this sign-off window.
                genVaBillSignOffBeforeRange(matchVo, mustSign, signOnPoint, taskVo);
            }
        }
    }

    private static void genVaBillSignOnAfterRange(MatchVo matchVo, MustSignInfoVo mustSign,
        LocalDateTime signOffPoint, MatchTaskVo taskVo) {
        //上班必签打卡对应允许时间范围
        List<VaBillWithTimeVo> billList = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        // No VA bills for this attendance file leaves the scope unchanged.
        if (HRCollUtil.isEmpty(billList)) {
            return;
        }
        // Receives the minute-truncated end of every interval that covers the sign-on point and
        // ends before the next point.
        List<Date> endTimeList = new ArrayList<>(billList.size());
        // 2、找到上下班on和off绝对时间Date
        Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOffTime = WTCDateUtils.toDate(signOffPoint);

        // 3、遍历单据时间，找出满足条件的单据结束时间
        for (VaBillWithTimeVo vo : billList) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOnVaTime(entryList, mustSignOffTime, endTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(endTimeList)) {
            return;
        }

        //排序，寻找结束时间最晚的有效单据时间
        // Ascending sort, so the last element is the latest qualifying end.
        endTimeList.sort(Date::compareTo);
        Date lastVaBillTime = endTimeList.get(endTimeList.size() - 1);
        long diffLong = lastVaBillTime.getTime() - mustSignOnTime.getTime();
        // Example: sign-on 09:00, next point 12:00, qualifying ends 10:30 and 11:45 give 165
        // minutes.
        int diffInt = (int) (diffLong / 60000L);
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        // A positive VA delay range replaces the after scope with delay plus minutes (10 + 165 =
        // 175); otherwise the minutes are added to the existing scope.
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null
            && takeCardRule.getVaDelayRange() > 0) {
            mustSign.setsAfterScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
        }
    }

    /**
     * 按单据开始时间扩大下班必签的前面时间范围
     */
    private static void genVaBillSignOffBeforeRange(MatchVo matchVo, MustSignInfoVo mustSign,
        LocalDateTime signOnPoint, MatchTaskVo taskVo) {
        //下班必签打卡对应允许时间范围
        List<VaBillWithTimeVo> billList = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        // No bills for this file leaves the before scope unchanged.
        if (HRCollUtil.isEmpty(billList)) {
            return;
        }
        // Receives the minute-truncated start of every interval that begins after the previous
        // point and covers the sign-off point.
        List<Date> startTimeList = new ArrayList<>(billList.size());
        // 2、找到上下班on和off绝对时间Date
        Date mustSignOffTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOnTime = WTCDateUtils.toDate(signOnPoint);

        // 3、遍历单据时间
        for (VaBillWithTimeVo vo : billList) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOffVaTime(entryList, mustSignOffTime, startTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(startTimeList)) {
            return;
        }

        //排序，寻找开始时间最早的有效单据时间
        // Ascending sort, so element 0 is the earliest qualifying start.
        startTimeList.sort(Date::compareTo);
        Date firstVaBillTime = startTimeList.get(0);
        long diffLong = mustSignOffTime.getTime() - firstVaBillTime.getTime();
        // Example: sign-off 18:00, previous point 13:00, qualifying starts 15:30 and 16:00 give
        // 150 minutes before the sign-off.
        int diffInt = (int) (diffLong / 60000L);
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        // The same rule as the sign-on side: a positive delay range replaces the scope with delay
        // plus minutes, otherwise the minutes are added.
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null
            && takeCardRule.getVaDelayRange() > 0) {
            mustSign.seteBeforeScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
        }

    }

    /**找出上班必签和下一必签点间满足条件的单据结束时间*/
    private static void getSignOnVaTime(List<VaBillEntryEntityValidVo> entryList,
        Date mustSignOffTime, List<Date> endTimeList,
        Date mustSignOnTime) {
        // Intervals flagged by getOffNonPlan or with a null bound never take part.
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (validTimeVo.getOffNonPlan()) {
                    continue;
                }
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo
                    .getEndDateTime()) {
                    continue;
                }
                // Bounds are cut to the minute, while both sign points are compared as they are.
                Date vaStart = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                // 单据覆盖上班必签点，且在下一必签点前结束
                if (!vaStart.after(mustSignOnTime) && !vaEnd.before(mustSignOnTime)
                    && vaEnd.before(mustSignOffTime)) {
                    // Kept only if start <= sign-on <= end and end is strictly before the next
                    // point; an interval reaching 12:00 when the next point is 12:00 is dropped.
                    endTimeList.add(vaEnd);
                }
            }
        }
    }

    /**找出上一必签点和下班必签间满足条件的单据开始时间*/
    private static void getSignOffVaTime(List<VaBillEntryEntityValidVo> entryList,
        Date mustSignOffTime, List<Date> startTimeList,
        Date mustSignOnTime) {
        // Mirrors getSignOnVaTime but tests the other side of the gap.
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (validTimeVo.getOffNonPlan()) {
                    continue;
                }
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo
                    .getEndDateTime()) {
                    continue;
                }
                Date vaStart = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                // 单据在上一必签点后开始，且覆盖下班必签点
                if (!vaStart.after(mustSignOffTime) && vaStart.after(mustSignOnTime)
                    && !vaEnd.before(mustSignOffTime)) {
                    // Kept only if the start is strictly after the previous point and start <=
                    // sign-off <= end.
                    startTimeList.add(vaStart);
                }
            }
        }

    }

    private static void processMultiCard(MatchTaskVo taskVo, MatchVo matchVo, List<SignCard> signCardList,
        ShiftVo shiftVo) {
        // The card is built from matchVo; its entries line up by position with the shift's
        // required sign points.
        MultiCard multiCard = initMultiCard(matchVo);
        //计算多签卡信息
        calculateMultiCard(taskVo, multiCard, matchVo, signCardList, shiftVo);
        // The card is added to the task's set before the check step runs, so that step works on
        // the already-registered object.
        taskVo.getMultiCardSet().add(multiCard);
        processCheckCard(multiCard, taskVo, matchVo, signCardList);
    }

    /**
     * 计算多签卡信息
     */
    private static void calculateMultiCard(MatchTaskVo taskVo, MultiCard multiCard, MatchVo matchVo, List<SignCard> signCardList,
        ShiftVo shiftVo) {
        List<MultiCardEntry> entryList = multiCard.getEntryList();
        // Computed once per shift and handed to every legal-punch lookup in the loop.
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        //手工点标记
        processManualPointTag(entryList, taskVo, matchVo, shiftVo);
        //打上休息时段标签
        markSignCardBetweenRestTime(matchVo.getShift(), signCardList, matchVo);
        //填充多签点
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        // Entry i is paired with required sign point i, so the entry list and getShiftMustSignList
        // must have the same order and length.
        for (MultiCardEntry entry : entryList) {
            //已经有有效点的不需处理
            if (null != entry.getEffectivePoint()) {
                continue;
            }
            int index = entryList.indexOf(entry);
            List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
            MustSignInfoVo info = mustSignInfoList.get(index);
            //优先按交叉规则匹配打卡
            SignCard signCard = getSignCardByIntersection(info, signCardList, matchVo, taskVo, entryList, entry, shiftVo);
            if (null != signCard) {
                fillMultiCard(signCard, entry, matchVo);
                continue;
            }

            // The window bounds come from the point's position in the list and the shift.
            LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
            LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
            // 获取合法的打卡数据
            List<SignCard> legalSignCards = getLegalSignCards(taskVo, shiftVo, entry, entryList, signCardList, matchVo,
                    nextEffectiveSignPoint);
            if (CollectionUtils.isEmpty(legalSignCards)) {
                continue;
            }
            // Keeps punches with start <= time <= end: for a 08:00-10:00 window, punches at 08:00
            // and 10:00 stay and one at 10:01 is dropped.
            List<SignCard> signCards = legalSignCards.stream()
                .filter(sign -> (startDateTime.isBefore(sign.getSignPointUtc()) && endDateTime.isAfter(sign.getSignPointUtc()))
                    || startDateTime.equals(sign.getSignPointUtc()) || endDateTime.equals(sign.getSignPointUtc()))
                .collect(Collectors.toList());

            if (LOG.isDebugEnabled()) {
                LOG.debug("cardmatch,startDateTime[{}],endDateTime[{}],signCards[{}]", startDateTime, endDateTime, signCards.size());
            }
            if (CollectionUtils.isEmpty(signCards)) {
                continue;
            }

            // A sign-on point drops punches tagged "off" and a sign-off point drops those tagged
            // "on"; untagged punches stay for either.
            boolean isSignOn = info.getSignOn();
            //必签点上班匹配下班打卡，或者必签点为下班匹配上班打卡的不要
            signCards = signCards.stream()
                .filter(sign -> isSignOn ? !StringUtils.equals("off", sign.getAccessTag())
                    : !StringUtils.equals("on", sign.getAccessTag()))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                continue;
            }
            // The first entry gets no previous entry, so the final pick never looks back past the
            // start of this shift.
            MultiCardEntry preEntry = null;//防止取到其他班次数据
            if (index > 0) {
                preEntry = entryList.get(index - 1);
            }
            // The final choice among the remaining punches is made with the previous entry and the
            // rest-card sharing flag.
            fillMultiCardByTakeCardRuleWithPreEntry(info, signCards, entry, matchVo, preEntry, restCardShare);
        }
        // 计算上班第一笔
        Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
        if (null == workStartMap) {
            workStartMap = new HashMap<>(16);
        }
        // The first entry's point becomes the day's first work punch, which needs the entry list
        // to be non-empty.
        workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
        taskVo.getWorkStartMap().put(matchVo.getAttPersonId(), workStartMap);
        // 计算下班最后一笔
        Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
        if (null == workEndMap) {
            workEndMap = new HashMap<>(16);
        }
        // The last entry's point becomes the day's last work punch; a later shift for the same
        // person and date overwrites both values.
        workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
        taskVo.getWorkEndMap().put(matchVo.getAttPersonId(), workEndMap);
        return;
    }

    /*
     * Picks sign-in cards for the multi-card entries of one attendance shift on one date and writes
     * the chosen time, tag, source and device onto those entries. Cards that fall inside a mid-shift
     * break can be flagged so that, when rest cards are shared, one card may close the work period
     * before the break and open the one after it. Manual point tags for the first and last entries can
     * replace the picked points, but only when they fall outside the neighbouring shifts' must-sign
     * windows. Each entry's candidate cards are narrowed by neighbouring effective points,
     * neighbouring shifts and neighbouring entries' must points, and then one card is chosen by the
     * take-card mode or by the intersection rule.
     */
    /**
     * Helpers that match sign cards to must-sign points: marking cards in rest periods, filling multi-card
     * entries from manual point tags, selecting legal cards for an entry, and resolving intersection-rule cards.
     */
    /**
     * Shared logger; the debug calls below check isDebugEnabled first, so their arguments are only
     * formatted when debug output is on.
     */

    /**
     * Does nothing unless the take-card rule shares rest cards, the shift has details, there are
     * cards and at least one detail has out-work type "B". Every time is moved back by timeDiff
     * hours so it can be compared with the UTC sign points.
     */
    private static void markSignCardBetweenRestTime(Shift shift, List<SignCard> signCardList, MatchVo matchVo) {
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        if (!restCardShare) {
            return;
        }
        List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
        if (CollectionUtils.isEmpty(shiftDetailList) || CollectionUtils.isEmpty(signCardList)) {
            return;
        } else {
            // The break details are collected first, but positions are still looked up in the full
            // detail list, because the neighbours of a break are work details.
            List<ShiftDetail> breakDetailList = shiftDetailList.stream().filter(detail -> StringUtils.equals(detail.getOutWorkType(), "B")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(breakDetailList)) {
                return;
            }
            LocalDate matchDate = matchVo.getLocalDate();
            for (SignCard signCard : signCardList) {
                for (ShiftDetail shiftDetail : breakDetailList) {
                    if (!StringUtils.equals(shiftDetail.getOutWorkType(), "B")) {
                        continue;
                    }
                    // Example: a break from 12:00 to 13:00 on the match date with timeDiff 8 gives
                    // 04:00 to 05:00; a card at 04:30 UTC falls inside it.
                    LocalDateTime start = CardMatchHelper.getAbsoluteDateTime(matchDate, shiftDetail.getRefStartDay(), shiftDetail.getShiftStartDate());
                    LocalDateTime startUtc = start.minusHours(matchVo.getTimeDiff());
                    LocalDateTime end = CardMatchHelper.getAbsoluteDateTime(matchDate, shiftDetail.getRefEndDay(), shiftDetail.getShiftEndDate());
                    LocalDateTime endUtc = end.minusHours(matchVo.getTimeDiff());
                    LocalDateTime signPointUtc = signCard.getSignPointUtc();
                    // The neighbours come from the position in the full list; for the first or
                    // last detail one neighbour is null, and that break is never matched.
                    int index = shiftDetailList.indexOf(shiftDetail);
                    ShiftDetail preShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index - 1).orElse(null);
                    LocalDateTime preEnd = preShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, preShiftDetail.getRefEndDay(), preShiftDetail.getShiftEndDate()) : null;
                    LocalDateTime preEndUtc = preEnd != null ? preEnd.minusHours(matchVo.getTimeDiff()) : null;
                    ShiftDetail nextShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index + 1).orElse(null);
                    LocalDateTime nextStart = nextShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, nextShiftDetail.getRefStartDay(), nextShiftDetail.getShiftStartDate()) : null;
                    LocalDateTime nextStartUtc = nextStart != null ? nextStart.minusHours(matchVo.getTimeDiff()) : null;
                    // 打卡点在休息时间内，且休息时间的前一个明细为下班点，后一个明细为上班点（保证是中间休息时间）
                    if (preEndUtc != null && nextStartUtc != null
                            && WTCDateUtils.betweenDate(signPointUtc, startUtc, endUtc)
                            && startUtc.compareTo(preEndUtc) == 0
                            && preShiftDetail.isWorkTimeEnd() && endUtc.compareTo(nextStartUtc) == 0
                            && nextShiftDetail.isWorkTimeStart()) {
                        signCard.setBetweenRestTime(true);
                        // Once a card has been flagged, its remaining breaks are not checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * entryList must not be empty, because the first entry is read without a check. The on-sign
     * card comes from taskVo, keyed by attendance person and then by match date.
     */
    private static void processMultiIntersection(List<MultiCardEntry> entryList, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
        MultiCardEntry firstEntry = entryList.get(0);
        // 需要根据考勤算法-交集打卡规则的规则对上班多卡项进行拾卡
        Map<LocalDate, SignCard> onSignCardMap = taskVo.getOnSignMap().get(matchVo.getAttPersonId());
        if (null != onSignCardMap && null != onSignCardMap.get(matchVo.getLocalDate())) {
            SignCard signCard = onSignCardMap.get(matchVo.getLocalDate());
            // A card earlier than the previous shift's latest must-sign point is skipped. When
            // there is no previous shift point the card is always used.
            if (null == shiftVo.getPreMustSignLast() || !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
                fillMultiCard(signCard, firstEntry, matchVo);
            }
        }
    }

    /**
     * Tags are looked up by person, then date, then the keys "start" and "end". A "start" tag may
     * replace the first entry and an "end" tag the last one; when there is one entry, both apply
     * to it in turn.
     */
    private static void processManualPointTag(List<MultiCardEntry> entryList, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
        // 处理首行和末行的手工登记多点
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
            if (null != map) {
                // Card sharing counts as false when the match has no take-card rule.
                boolean shiftShare = null != matchVo.getTakeCardRule() && matchVo.getTakeCardRule().isCardShare();
                PointTagLog start = map.get("start");
                if (null != start) {
                    MultiCardEntry firstEntry = entryList.get(0);
                    fillMultiCardManualStart(firstEntry, shiftVo, start, shiftShare);
                }
                PointTagLog end = map.get("end");
                if (null != end) {
                    MultiCardEntry lastEntry = entryList.get(entryList.size() - 1);
                    fillMultiCardManualEnd(lastEntry, shiftVo, end, shiftShare);
                }
            }
        }
    }

    /**
     * When there is no previous shift, the tag always overwrites the entry. Otherwise the tag must
     * not be earlier than the previous shift's latest must point.
     */
    private static void fillMultiCardManualStart(MultiCardEntry firstEntry, ShiftVo shiftVo, PointTagLog start, boolean shiftShare) {
        if (null == shiftVo.getPreMustSignLast()) {
            // 只要首尾的手工打卡标记能取到，就直接override抓取到的多点
            fillManualPointTagData(firstEntry, start);
        } else {
            // 在考勤班次的最晚必须打卡时间和最晚实际打卡时间取最大
            LocalDateTime last = null != shiftVo.getPreActualSignLast() &&
                    shiftVo.getPreActualSignLast().isAfter(shiftVo.getPreMustSignLast()) ?
                    shiftVo.getPreActualSignLast() : shiftVo.getPreMustSignLast();
            // 如果多点在最晚必须打卡时间和最晚实际打卡时间之后，或者和最晚必须打卡时间相同(非共享)，则需override单点
            if (null != start.getMultiPointUtc() &&
                    !(start.getMultiPointUtc()).isBefore(shiftVo.getPreMustSignLast()) &&
                    (!shiftShare && ((start.getMultiPointUtc().compareTo(last) > 0) ||
                            start.getMultiPointUtc().compareTo(shiftVo.getPreMustSignLast()) == 0)
                            || shiftShare && start.getMultiPointUtc().compareTo(last) >= 0)) {
                // Without sharing, the tag must be later than the later of the previous must and
                // actual points, or exactly equal to the must point. With sharing, being equal to
                // that later point is enough. Example: must 18:00, actual 18:10, no sharing: a tag
                // at 18:05 is rejected, and tags at 18:00 or 18:15 are accepted.
                fillManualPointTagData(firstEntry, start);
            }
        }
    }

    /**
     * This mirrors the start case against the next shift: the tag must not be later than the next
     * shift's earliest must point, and without that next point it always overwrites.
     */
    private static void fillMultiCardManualEnd(MultiCardEntry lastEntry, ShiftVo shiftVo, PointTagLog end, boolean shiftShare) {
        if (null == shiftVo.getNextMustSignFirst()) {
            // 只要首尾的手工打卡标记能取到，就直接override抓取到的多点
            fillManualPointTagData(lastEntry, end);
        } else {
            // 在考勤班次的最早必须打卡时间和最早实际打卡时间取最小
            LocalDateTime first = null != shiftVo.getNextActualSignFirst() &&
                    shiftVo.getNextActualSignFirst().isBefore(shiftVo.getNextMustSignFirst()) ?
                    shiftVo.getNextActualSignFirst() : shiftVo.getNextMustSignFirst();
            // 如果多点在最早必须打卡时间和最早实际打卡时间之前，或者和最早必须打卡时间相同，则需override单点
            if (null != end.getMultiPointUtc() &&
                    !end.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst()) &&
                    (!shiftShare && end.getMultiPointUtc().compareTo(first) < 0 ||
                            end.getMultiPointUtc().compareTo(shiftVo.getNextMustSignFirst()) == 0
                            || shiftShare && end.getMultiPointUtc().compareTo(first) <= 0)) {
                // The first and third conditions compare with the earlier of the next must and
                // actual points. The condition of being equal to the next must point holds whether
                // or not cards are shared, because && binds tighter than ||.
                fillManualPointTagData(lastEntry, end);
            }
        }
    }

    /**
     * Overwrites the entry's tag, effective point, UTC point, zone, source, device, access tag and
     * reason with the tag log's values, including values that are null.
     */
    private static void fillManualPointTagData(MultiCardEntry entry, PointTagLog pointTagLog) {
        entry.setPointTag(pointTagLog.getPointTag());
        entry.setEffectivePoint(pointTagLog.getMultiPoint());
        entry.setMultiPointUtc(pointTagLog.getMultiPointUtc());
        entry.setTimeZoneId(pointTagLog.getTimeZoneId());
        entry.setSourceId(pointTagLog.getSource());
        entry.setDeviceId(pointTagLog.getDeviceId());
        entry.setAccessTag(pointTagLog.getAccessTag());
        entry.setApplyReasonId(pointTagLog.getApplyReasonId());
    }

    /**
     * 获取符合要求的抓取记录集合
     *
     * @param taskVo                     拾卡的一些数据
     * @param shiftVo                    拾卡信息，班次；必须打卡时间等
     * @param entry                      当前多点多卡行
     * @param entryList                  所有多点多卡行
     * @param signCardList               打卡记录集合
     * @param matchVo                    一些卡点拾卡配置信息
     * @param nextEffectiveSignPoint     下一个多点
     * @return 符合要求的打卡记录
     */
    private static List<SignCard> getLegalSignCards(MatchTaskVo taskVo, ShiftVo shiftVo, MultiCardEntry entry, List<MultiCardEntry> entryList, List<SignCard> signCardList, MatchVo matchVo, LocalDateTime nextEffectiveSignPoint) {
        // The position comes from indexOf, so it depends on how entries are compared for equality.
        int index = entryList.indexOf(entry);
        // 如果与前连续，且是第一条多点多卡，那么直接采用必须打卡点
        if (Boolean.TRUE.equals(shiftVo.getContinuePre()) && index == 0) {
            // The must point is used as the effective point, and the tag is computed from the must
            // UTC point, the match date and timeDiff. The empty list that is returned means no
            // card will be picked.
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            return new ArrayList<>(1);
        }
        // 与后连续的最后一笔多点多卡，且（下一个有效打卡点为空或者必须打卡点不晚于下一个有效打卡点），那么直接采用必须打卡点
        boolean isContinueNext = Boolean.TRUE.equals(shiftVo.getContinueNext()) && index == entryList.size() - 1 &&
                (nextEffectiveSignPoint == null || entry.getMustPointUtc().compareTo(nextEffectiveSignPoint) <= 0);
        // This applies to the last entry only, and only when its must point is not later than the
        // next effective point or there is no such point. For example, a must point of 18:00 with
        // a next effective point of 17:50 goes on to normal card picking.
        if (isContinueNext) {
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            return new ArrayList<>(1);
        }

        // 1.如果无打卡记录，直接返回
        if (CollectionUtils.isEmpty(signCardList)) {
            // The early returns give a new, empty, modifiable list. When none of the filters below
            // applies, the returned list is the same object as signCardList.
            return new ArrayList<>(1);
        }

        // 2.获取许可范围内的抓取记录
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        // The previous effective point is worked out from the entries before this index. It is a
        // lower bound, just as nextEffectiveSignPoint is an upper bound.
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(taskVo, entryList, matchVo, shiftVo, index);
        List<SignCard> legalSignCards = signCardList;
        // With rest sharing, a card flagged as being in a break may sit exactly on the next
        // effective point; any other card must be strictly earlier. Example: next point 13:00, a
        // flagged card at 13:00 is kept and an unflagged one is dropped. Cards without a UTC point
        // are dropped.
        if (!HRObjectUtils.isEmpty(nextEffectiveSignPoint)) {
            // 有下一个有效打卡点，则只能抓该点以前的卡
            legalSignCards = signCardList.stream().filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> restCardShare
                            && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) <= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0)
                            || !restCardShare && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0)
                    .collect(Collectors.toList());
        }

        // This is the same rule at the lower bound: a flagged break card equal to the previous
        // effective point stays, because sharing lets one card serve both sides of a break.
        if (previousEffectiveSignPoint != null) {
            // 有上一个有效打卡点，必须在其后
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> restCardShare
                            && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) >= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0)
                            || !restCardShare && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0)
                    .collect(Collectors.toList());
        }

        // 如果前个考勤班次有最晚必须时间则先过滤不能在前个考勤班次内时间之内
        if (null != shiftVo.getPreMustSignLast()) {
            // Both neighbour shift bounds are inclusive: a card exactly at the previous shift's
            // latest must point, or at the next shift's earliest must point, is kept.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null &&
                    !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())).collect(Collectors.toList());
        }

        // 如果后个考勤班次有最早必须时间则先过滤不能在后个考勤班次时间之内
        if (null != shiftVo.getNextMustSignFirst()) {
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null &&
                    !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())).collect(Collectors.toList());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,previousEffectiveSignPoint[{}],nextEffectiveSignPoint[{}]", previousEffectiveSignPoint, nextEffectiveSignPoint);
        }


        // 3.按前后多点多卡的必须打卡点过滤抓取记录
        if (index > 0) {
            // 存在上一行多点多卡，则只取上一行必须打卡点及之后的卡
            MultiCardEntry preEntry = entryList.get(index - 1);
            // A card must be at or after the previous entry's must point. Together with the next
            // check, each entry's range runs from the previous entry's must point up to, but not
            // including, the next entry's must point.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null
                    && signCard.getSignPointUtc().compareTo(preEntry.getMustPointUtc()) >= 0).collect(Collectors.toList());
        }
        if (index < (entryList.size() - 1)) {
            MultiCardEntry nextEntry = entryList.get(index + 1);
            // The upper bound is strict, so a card exactly on the next entry's must point belongs
            // to the next entry.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null
                    && signCard.getSignPointUtc().isBefore(nextEntry.getMustPointUtc())).collect(Collectors.toList());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,legalCardsize[{}]", legalSignCards.size());
        }
        return legalSignCards;
    }

    /**
     * 根据拾卡规则拾取打卡记录
     */
    @Deprecated
    private static void fillMultiCardByTakeCardRule(MustSignInfoVo info, List<SignCard> signCards, MultiCardEntry entry, MatchVo matchVo) {
        // The card is chosen purely by take-card mode, with no regard to the previous entry. When
        // nothing is found, the entry is left unchanged.
        SignCard signCard = getSignCardByTaskCardRule(signCards, info);
        if (null != signCard) {
            // 将signCard信息设置到entry
            fillMultiCard(signCard, entry, matchVo);
        }
    }

    private static void fillMultiCardByTakeCardRuleWithPreEntry(MustSignInfoVo info, List<SignCard> signCards, MultiCardEntry entry, MatchVo matchVo, MultiCardEntry preEntry, boolean restCardShare) {
        // This counts the candidate cards already flagged by markSignCardBetweenRestTime.
        long count = signCards.stream().filter(SignCard::isBetweenRestTime).count();
        SignCard signCard;
        // The rest-sharing selection needs a previous entry that already has a picked UTC point,
        // since that point is the boundary a shared break card may equal.
        if (restCardShare && count > 0 && preEntry != null && preEntry.getMultiPointUtc() != null) {
            // 如果是休息时间处理方式
            signCard = processRestTimeShareCard(signCards, info, preEntry, matchVo.getTakeCardRule());
        } else {
            signCard = getSignCardByTaskCardRule(signCards, info);
        }
        if (null != signCard) {
            // 将signCard信息设置到entry
            fillMultiCard(signCard, entry, matchVo);
        }
    }

    /**
     * Returns null when no card qualifies or the mode code matches none of the five modes. Except
     * in NEAREST, cards are assumed to be in ascending time order, and the list positions decide
     * what is earliest or latest.
     */
    private static SignCard processRestTimeShareCard(List<SignCard> signCards, MustSignInfoVo mustSign, MultiCardEntry preEntry, TakeCardRule rule) {
        LocalDateTime preMultiPointUtc = preEntry.getMultiPointUtc();
        String takeCardRule = mustSign.getTakeCardRule();
        String takeCardSameLen = mustSign.getTakeCardSameLen();
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            // 取最早一笔记录，集合按时间升序排列，直接遍历，取第一笔晚于上一笔抓卡时间的记录
            for (SignCard signCard : signCards) {
                // Cards at or before the previous picked point are skipped. The only exception is
                // a break card exactly on that point, which may be reused by sharing.
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) <= 0) {
                    if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                        return signCard;
                    }
                    // 不要，需要大于上一笔抓卡时间
                    continue;
                } else {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            // 取最晚一笔记录，集合按时间升序排列，所以反向遍历，取第一笔晚于上一笔抓卡时间的记录
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard signCard = signCards.get(i);
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) > 0) {
                    return signCard;
                } else if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) {
            // 向前取最晚一笔记录——先过滤此多点多卡的签卡点之前的签卡记录，再取最晚一笔
            signCards = signCards.stream().filter(
                    signCard -> signCard.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0
            ).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                return null;
            }
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard signCard = signCards.get(i);
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) > 0) {
                    return signCard;
                } else if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            // 向后取最早一笔记录——先过滤此多点多卡的签卡点之后的签卡记录，再取最早一笔
            List<SignCard> nextRecentList = signCards.stream().filter(
                    sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) >= 0
            ).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            return nextRecentList.get(0);
        } else if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            // 取离必须打卡点最近的一笔记录
            return getRecentPointWithRestTimeShareCard(signCards, takeCardSameLen, mustSign.getAbsoluteSignUtc(), preMultiPointUtc, rule.isRestCardShare());
        }
        return null;
    }

    /**
     * Finds every card at the smallest absolute distance in seconds from the must point. Both
     * times use the UTC offset, so the result is the plain gap between them.
     */
    private static SignCard getRecentPointWithRestTimeShareCard(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint, LocalDateTime preEffectiveSignPoint, boolean restTimeShare) {
        if (signCardList.size() == 1) {
            SignCard signCard = signCardList.get(0);
            // With one card, it is rejected if it is before the previous point, or equal to it
            // while rest sharing is off.
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        }
        List<SignCard> result = new ArrayList<>(2);
        result.add(signCardList.get(0));
        // The first card sets the starting distance. Later cards with a larger gap are ignored,
        // cards with an equal gap are added, and cards with a smaller gap clear the list and start
        // a new one.
        long nearest = Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
        for (int index = 1; index < signCardList.size(); index++) {
            SignCard signCard = signCardList.get(index);
            long duration = Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
            if (nearest < duration) {
                // 时间差大于目前的最小值，则不变。
            } else {
                // Example: must 09:00 and cards 08:58, 09:02, 09:01: the gaps are 120, 120 and 60,
                // so the list becomes [08:58, 09:02] and is then cleared to [09:01].
                if (nearest > duration) {
                    // 时间差最小变更，则前面的都不要了；
                    nearest = duration;
                    result.clear();
                }
                result.add(signCard);
            }
        }
        // A single nearest card faces the same previous-point check as the one-card case.
        if (result.size() == 1) {
            SignCard signCard = result.get(0);
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        }
        // On a tie with takeCardSameLen "1", the first card in the tie is taken if it passes the
        // previous-point check. Otherwise null is returned, and the later tied cards are not
        // tried.
        if (HRStringUtils.equals("1", takeCardSameLen)) {
            Optional<SignCard> firstTied = WTCCollectionIndexUtil.getEleFromList(result, 0);
            SignCard signCard = firstTied.isPresent() ? result.get(0) : null;
            if (signCard == null) {
                return null;
            }
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        } else {
            // With any other takeCardSameLen, the last tied card is returned without the
            // previous-point check.
            return result.get(result.size() - 1);
        }
    }

    /**
     * A null result means the intersection rule does not decide this entry, and ordinary card
     * picking is used instead.
     */
    private static SignCard getSignCardByIntersection(MustSignInfoVo mustSignInfo,
                                                      List<SignCard> signCards,
                                                      MatchVo matchVo,
                                                      MatchTaskVo taskVo,
                                                      List<MultiCardEntry> entryList,
                                                      MultiCardEntry entry,
                                                      ShiftVo shiftVo) {
        // 采用交集卡点规则拾取上班卡（尾班次首多点多卡）、下班卡（首班次尾多点多卡）
        if (!matchVo.getTakeCardRule().isIntersectionRule() || HRCollUtil.isEmpty(signCards)) {
            return null;
        }

        // 交集规则采用上下班卡的逻辑不一样，首多点多卡只能采用上班卡，尾多点多卡只能采用下班卡
        String takeCardRule = mustSignInfo.getTakeCardRule();
        // An entry is first when it is at position 0 and last when it is at the end; with a single
        // entry both are true, and both of the checks below apply.
        int index = entryList.indexOf(entry);
        // 当前是否是首多点多卡
        boolean firstEntry = index == 0;
        // 当前是否是尾多点多卡
        boolean lastEntry = index == entryList.size() - 1;
        // 首多点多卡不采用最早，或者尾多点多卡不采用最晚，则直接返回（此时需要正常走拾卡流程）
        if (firstEntry && !TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)
                || lastEntry && !TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            return null;
        }
        // 如果是首多点多卡且前一个班次采用的拾卡规则不是交集卡点规则，则以原来的最优卡点流程拾取
        if (firstEntry && (null == matchVo.getPreTakeCardRule() || !matchVo.getPreTakeCardRule().isIntersectionRule())) {
            return null;
        }
        // 如果是尾多点多卡且后一个班次采用的拾卡规则不是交集卡点规则，则以原来的最优卡点流程拾取
        if (lastEntry && (null == matchVo.getNextTakeCardRule() || !matchVo.getNextTakeCardRule().isIntersectionRule())) {
            return null;
        }

        // 当前班次不是卡共享班次，则直接采用拾取
        if (!matchVo.getTakeCardRule().isCardShare() && firstEntry) {
            // 交集上班卡
            return getOnIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        } else if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare()
                && matchVo.getNextTakeCardRule().isIntersectionRule() && lastEntry) {
            // 交集下班卡
            return getOffIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        }
        // Middle entries, and first entries of a shift that shares cards when they are not also
        // last, end here with null.
        return null;
    }

    /*
     * Picks the swipe card that serves as an "intersection" point between two adjacent attendance
     * days, where one day's last off-duty window overlaps the next day's first on-duty window. A range
     * builder (getPreOutRange, or getNextOnRange and similar from the parent class) finds the overlap
     * window. The search methods then skip the day if the neighbouring day's point-tag log already
     * claims the window, keep the cards inside it, and optionally ask an extension plugin whether to
     * proceed. Two pickers split the cards at the widest gap between neighbours. With exactly two
     * cards, they also write the neighbour day's card into the shared off/on sign maps of MatchTaskVo,
     * keyed by person and date.
     */
    /**
     * 刷卡匹配服务类
     */
    /**
     * 搜索与下一个考勤日上班交集的离班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @param shiftVo    ShiftVo
     * @return 交集刷卡记录
     */
    private static SignCard getOffIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards,
                                                       ShiftVo shiftVo) {
        // Off-side search: the window comes from the parent's getNextOnRange; a null window means
        // no overlap to split, so no intersection card is chosen.
        TakeCardRangeVo range = getNextOnRange(matchVo, taskVo, shiftVo);
        if (null == range) {
           return null;
        }

        // 校验下一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        // The point-tag map is keyed by person, then by attendance date, then by "start"/"end",
        // and is shared through the task object; only the next day's entry matters here.
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().plusDays(1));
            if (null != map) {
                PointTagLog start = map.get("start");
                // If the next day's "start" point falls before the end of its own range, or before
                // the end of this overlap, that day has already fixed its start inside the window,
                // so this day must not claim a card from it.
                if (null != start && ((null != range.getNextRangeEnd() && start.getMultiPointUtc().isBefore(range.getNextRangeEnd()))
                        || start.getMultiPointUtc().isBefore(range.getRangeEnd()))) {
                    return null;
                }
            }
        }

        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream()
                .filter(e -> null != e.getSignPointUtc()
                        && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // A split needs two cards, one for each day; fewer cards leave nothing to share.
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // The next-range check runs only when both bounds exist; cards in that range tagged "off"
        // are excluded, and if any others remain, the plugin decides whether the split still
        // applies.
        if (null != range.getNextRangeStart() && null != range.getNextRangeEnd()) {
            // 落在下一个范围内的非离班刷卡记录
            List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ?
                    matchVo.getAllSignCards().stream().filter(e -> null != e.getSignPointUtc()
                            && e.getSignPointUtc().compareTo(range.getNextRangeStart()) >= 0
                    && e.getSignPointUtc().compareTo(range.getNextRangeEnd()) <= 0
                        && !HRStringUtils.equalsIgnoreCase("off", e.getAccessTag())).collect(Collectors.toList()) :
                    Collections.emptyList();
            if (HRCollUtil.isNotEmpty(nextSignCards)) {
                // With no plugin registered this returns false, so any non-off card in the next
                // range cancels the intersection by default.
                boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
                if (!needIntersection) {
                    return null;
                }
            }
        }
        // The earlier card of the chosen pair is returned as this day's off card; with exactly two
        // cards, the later one is also stored as the next day's on card.
        return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
    }

    /**
     * Builds a BeforeCardMatchIntersectionEvent from wrapped copies of the given cards, the task
     * and the match, lets the plugins set its flag, and reports that flag; the result is false
     * when no plugin exists.
     */
    private static boolean processIntersectionExt(MatchTaskVo taskVo, List<SignCard> nextSignCards, MatchVo matchVo) {
        // 由扩展插件决定是否需要做交集整理，无插件时不做
        boolean needIntersection = false;
        // Without this check the default false stands, which callers read as "skip the
        // intersection".
        if (taskVo.getIntersectionExtPluginProxy().hasPlugin()) {
            List<SignCardExt> signCardExtList = new ArrayList<>(nextSignCards.size());
            for (SignCard signCard : nextSignCards) {
                SignCardExtImpl signCardExt = new SignCardExtImpl(signCard);
                signCardExtList.add(signCardExt);
            }
            CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
            // 下一个考勤日是否为无计划休息
            boolean nextOffShift = null != matchVo.getNextShift() && matchVo.getNextShift().isOff() &&
                    matchVo.getNextShift().getOffNonPlan();

            // The next shift's first must-sign time and the unplanned-rest flag computed above go
            // into MatchVoExtImpl, so plugins see them without reading ShiftVo directly.
            LocalDateTime nextMustSignFirst = CardMatchHelper.getNextShiftMustFirst(matchVo);

            MatchVoExtImpl matchVoExtImpl = new MatchVoExtImpl(matchVo, nextOffShift, nextMustSignFirst);
            // 构造传给插件的参数对象
            BeforeCardMatchIntersectionEvent param = new BeforeCardMatchIntersectionEvent(taskVoExtImpl, matchVoExtImpl, signCardExtList);
            // Each plugin is handed to runBeforeIntersection together with the same
            // event object, so whatever a plugin sets on it is what is read back below.
            taskVo.getIntersectionExtPluginProxy().invokeReplace(plugin ->
                    runBeforeIntersection(param, plugin));

            // The flag is read only after invokeReplace returns, so it reflects the last plugin
            // that set it.
            needIntersection = param.isNeedIntersection();
        }
        return needIntersection;
    }


    /**
     * 搜索与上一个考勤日离班交集的上班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @param shiftVo    ShiftVo
     * @return 交集刷卡记录
     */
    private static SignCard getOnIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo,
                                                      List<SignCard> signCards, ShiftVo shiftVo) {
        // On-side counterpart of the off search: the window pairs the previous day's last off-duty
        // range with this day's first on-duty range and comes from getPreOutRange below.
        TakeCardRangeVo range = getPreOutRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验上一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().minusDays(1));
            if (null != map) {
                PointTagLog end = map.get("end");
                // Mirrors the off-side check: a previous-day "end" point after the start of the
                // pre-range, or after this overlap's start, means yesterday already used the
                // window.
                if (null != end && ((null != range.getPreRangeStart() && end.getMultiPointUtc().isAfter(range.getPreRangeStart()))
                        || end.getMultiPointUtc().isAfter(range.getRangeStart()))) {
                    return null;
                }
            }
        }
        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream()
                .filter(e -> null != e.getSignPointUtc()
                        && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // Cards before the previous shift's actual last sign are dropped. This runs after the
        // null-time filter, so getSignPointUtc is non-null here.
        if (null != shiftVo.getPreActualSignLast()) {
            curSignCards = curSignCards.stream().filter(e -> !e.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
        }
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }
        // Delegates to the gap-based picker; range and shiftVo are passed through to it.
        return getOnIntersectionSignCard(curSignCards, matchVo, taskVo, range, shiftVo);
    }

    /** 获取交集刷卡点离班刷卡记录
     * @param matchVo 匹配值对象
     * @param signCards 刷卡记录
     * @param index 刷卡规则时间序列的索引
     * @param firstDateTime  该刷卡时段最小的异常刷卡时间
     * @return 交集刷卡点确定的刷卡记录
     */
    private static SignCard getOffSignCardByIntersection(List<SignCard> signCards, MatchVo matchVo, MatchTaskVo taskVo,
                                                         int index, LocalDateTime firstDateTime, ShiftVo shiftVo) {
        // Applies only when the current take-card rule is an intersection rule; otherwise the
        // caller keeps its normal result.
        if (!matchVo.getTakeCardRule().isIntersectionRule()) {
            return null;
        }
        // Index 0 is treated as the first time segment and index 1 as the last, so only these two
        // indexes can trigger a search.
        boolean firstEntry = index == 0;
        boolean lastEntry = index == 1;

        List<SignCard> signList = signCards;
        // 存在最小的异常刷卡时间时，只取该时间以后的刷卡记录
        if (null != firstDateTime) {
            // The comparison is strict: a card at exactly firstDateTime is excluded as well.
            signList = signList.stream().filter(e -> e.getSignPointUtc().isAfter(firstDateTime)).collect(Collectors.toList());
        }

        // 首个时段，且上一个考勤日为交集刷卡点规则：取交集上班
        if (!matchVo.getTakeCardRule().isCardShare() && null != matchVo.getPreTakeCardRule()
                && matchVo.getPreTakeCardRule().isIntersectionRule() && firstEntry) {
            // Case 1: the first segment, the current rule is not card-share, and the previous day
            // uses an intersection rule. The on card is searched against the previous day's off
            // range.
            return getOnSignCardByIntersectionOffShift(matchVo, taskVo, signList, shiftVo);
        }

        // 最后时段，且下一个考勤日为交集刷卡点规则：取交集离班
        if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare()
                && matchVo.getNextTakeCardRule().isIntersectionRule() && lastEntry) {
            // Case 2: the last segment, and the next day's rule is an intersection rule that is
            // not card-share. The off card is searched against the next day's on range.
            return getOffSignCardByIntersectionOffShift(matchVo, taskVo, signList);
        }
        return null;
    }

    /**
     * 搜索休息日与下一个考勤日上班交集的离班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @return 交集刷卡记录
     */
    private static SignCard getOffSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards) {
        // Same flow as getOffIntersectionSignCard, but the window comes from getOffNextOnRange.
        // Unlike that method, cards in the next range are not filtered by the "off" tag before the
        // plugin is asked.
        TakeCardRangeVo range = getOffNextOnRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验下一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().plusDays(1));
            if (null != map) {
                PointTagLog start = map.get("start");
                if (null != start && ((null != range.getNextRangeEnd() && start.getMultiPointUtc().isBefore(range.getNextRangeEnd()))
                        || start.getMultiPointUtc().isBefore(range.getRangeEnd()))) {
                    return null;
                }
            }
        }
        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream().filter(e -> null != e.getSignPointUtc()
                && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // Any card inside the next range, whatever its tag, is enough to require plugin approval.
        if (null != range.getNextRangeStart() && null != range.getNextRangeEnd()) {
            // 落在下一个范围内的刷卡记录
            List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ?
                    matchVo.getAllSignCards().stream().filter(e -> null != e.getSignPointUtc()
                            && e.getSignPointUtc().compareTo(range.getNextRangeStart()) >= 0
                            && e.getSignPointUtc().compareTo(range.getNextRangeEnd()) <= 0).collect(Collectors.toList()) :
                    Collections.emptyList();
            if (HRCollUtil.isNotEmpty(nextSignCards)) {
                boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
                if (!needIntersection) {
                    return null;
                }
            }
        }
        // Returns the earlier card of the widest-gap pair; with exactly two cards, the later one
        // is stored as the next day's on card.
        return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
    }


    /** 获取交集刷卡点上班刷卡记录
     * @param matchVo 匹配值对象
     * @param signCards 刷卡记录
     * @param shiftVo shiftVo
     * @return 交集刷卡点确定的刷卡记录
     */
    private static SignCard getOnSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo,
                                                                List<SignCard> signCards, ShiftVo shiftVo) {
        // Same flow as the on-side search above, with the window taken from getOffPreOutRange.
        TakeCardRangeVo range = getOffPreOutRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验上一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().minusDays(1));
            if (null != map) {
                PointTagLog end = map.get("end");
                if (null != end && ((null != range.getPreRangeStart() && end.getMultiPointUtc().isAfter(range.getPreRangeStart()))
                        || end.getMultiPointUtc().isAfter(range.getRangeStart()))) {
                    return null;
                }
            }
        }

        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream().filter(e -> null != e.getSignPointUtc()
                && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // Cards earlier than the previous shift's actual last sign cannot be this day's on card,
        // so they are removed before counting.
        if (null != shiftVo.getPreActualSignLast()) {
            curSignCards = curSignCards.stream().filter(e -> !e.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
        }
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // Needs at least two cards remaining; the picker then decides which one starts this day.
        return getOnIntersectionSignCard(curSignCards, matchVo, taskVo, range, shiftVo);
    }

    /** 获取交集上班刷卡点
     * @param curSignCards 当前班次的刷卡记录
     * @param matchVo 匹配值对象
     * @return 交集刷卡刷卡点
     */
    private static SignCard getOnIntersectionSignCard(List<SignCard> curSignCards, MatchVo matchVo, MatchTaskVo taskVo,
                                                      TakeCardRangeVo range, ShiftVo shiftVo) {
        // 如果刷卡记录只有2条，第一条作为上一个考勤日的离班
        if (curSignCards.size() == 2) {
            // Example: cards at 23:50 and 08:10 with no tags give 08:10 as this day's on card, and
            // 23:50 is recorded as yesterday's off card.
            SignCard first = curSignCards.get(0);
            SignCard last = curSignCards.get(1);
            // The split is refused if the later card is tagged "off" or the earlier one is tagged
            // "on", since that would give a card the opposite role.
            if (!HRStringUtils.equalsIgnoreCase("off", last.getAccessTag())
                    && !HRStringUtils.equalsIgnoreCase("on", first.getAccessTag())) {
                Map<LocalDate, SignCard> offMap = new HashMap<>(2);
                offMap.put(matchVo.getLocalDate().minusDays(1), first);
                // This replaces the person's whole entry in the shared off-sign map with a fresh
                // one-date map, so an earlier entry for that person is overwritten.
                taskVo.getOffSignMap().put(matchVo.getAttPersonId(), offMap);
                return last;
            }
            return null;
        }
        // Reached only with zero or one card; callers already return before this when fewer than
        // two cards remain.
        if (curSignCards.size() < 3) {
            return null;
        }

        // 3条及以上：取间隔最大的相邻两条记录，后一条作为交集上班
        SignCard startSign = null;
        SignCard endSign = null;
        long interval = 0;
        // Walks adjacent pairs and remembers the pair with the widest gap; only the two-card case
        // above writes to the shared map.
        for (int index = 0; index < curSignCards.size() - 1; index++) {
            SignCard signCard = curSignCards.get(index);
            if (index == curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard.getAccessTag())) {
                continue;
            }
            SignCard nextSignCard = curSignCards.get(index + 1);
            // The gap is measured in seconds from the earlier card to the later one of each
            // adjacent pair.
            int diff = WTCDateUtils.calcDuringSecond(signCard.getSignPointUtc(), nextSignCard.getSignPointUtc());

            // 前一条不能标记为上班，后一条不能标记为离班
            if (diff >= interval && !HRStringUtils.equalsIgnoreCase("off", nextSignCard.getAccessTag())) {
                // The comparison is "at least the best so far", so on equal gaps the later pair
                // wins. Example: 22:00, 22:05, 23:30 give gaps of 300 and 5100 seconds, so the
                // pair 22:05/23:30 is chosen.
                startSign = signCard;
                endSign = nextSignCard;
                interval = diff;
            }
        }
        if (null == startSign) {
            return null;
        }
        // The later card of the widest pair opens the current day.
        return endSign;

    }

    /** 获取交集离班刷卡记录，只有2条时后一条作为下一个考勤日的上班
     * @param curSignCards 刷卡记录
     * @param matchVo 匹配值对象
     * @return 交集刷卡记录
     */
    private static SignCard getNextIntersectionSignCardOffShift(List<SignCard> curSignCards, MatchVo matchVo, MatchTaskVo taskVo) {
        // 如果刷卡记录只有2条
        if (curSignCards.size() == 2) {
            // Example: cards at 23:40 and 00:20 with no tags give 23:40 as this day's off card,
            // and 00:20 is stored as the next day's on card.
            SignCard first = curSignCards.get(0);
            SignCard last = curSignCards.get(1);
            if (!HRStringUtils.equalsIgnoreCase("off", last.getAccessTag())
                    && !HRStringUtils.equalsIgnoreCase("on", first.getAccessTag())) {
                Map<LocalDate, SignCard> onMap = new HashMap<>(2);
                onMap.put(matchVo.getLocalDate().plusDays(1), last);
                // Overwrites the person's whole entry in the shared on-sign map with a single
                // next-date entry.
                taskVo.getOnSignMap().put(matchVo.getAttPersonId(), onMap);
                // Returns the same card as first.
                return curSignCards.get(0);
            }
            return null;
        }
        if (curSignCards.size() < 3) {
            return null;
        }

        // 3条及以上：取间隔最大的相邻两条记录，前一条作为交集离班
        SignCard startSign = null;
        SignCard endSign = null;
        long interval = 0;
        for (int index = 0; index < curSignCards.size() - 1; index++) {
            SignCard signCard = curSignCards.get(index);
            if (index == curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard.getAccessTag())) {
                continue;
            }
            SignCard nextSignCard = curSignCards.get(index + 1);
            int diff = WTCDateUtils.calcDuringSecond(signCard.getSignPointUtc(), nextSignCard.getSignPointUtc());

            // 前一条不能标记为上班，后一条不能标记为离班
            if (diff >= interval && !HRStringUtils.equalsIgnoreCase("off", nextSignCard.getAccessTag())) {
                // Same widest-gap rule as the on-side picker: pairs starting with an "on" card or
                // ending with an "off" card are skipped, and ties go to the later pair.
                startSign = signCard;
                endSign = nextSignCard;
                interval = diff;
            }
        }
        if (null == endSign) {
            return null;
        }
        // Here the earlier card of the pair closes the current day, the opposite of the on-side
        // picker.
        return startSign;
    }

    /** 获取当前考勤日首个上班与上一个考勤日离班的交集范围
     *
     * @param matchVo 匹配值类
     * @return 时间范围
     */
    private static TakeCardRangeVo getPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
        // The on-side window needs a previous shift. The current day's first must-sign point
        // supplies the on-duty scope, and the previous day supplies the off-duty scope.
        if (null == matchVo.getPreShift()) {
            return null;
        }
        // 获取当前考勤日的必须打卡点
        List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(),
                matchVo.getTakeCardRule().getTimeSeqList(), matchVo.getLocalDate());
        if (HRCollUtil.isEmpty(mustList)) {
            return null;
        }

        MustSignInfoVo curInfo = mustList.get(0);
        // Local must-sign time minus the day's hour offset gives the UTC instant; for example,
        // 09:00 with an offset of 8 becomes 01:00. It is set on the returned object before the
        // leave-bill check and the clamps below that read it.
        curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
        curInfo.setTimeDiff(matchVo.getTimeDiff());

        // If a leave bill covers the first must-sign point, there is no on-duty card to share, so
        // no window is produced.
        boolean isVaCoverMustPoint = checkVaCoverMustPoint(curInfo, taskVo, matchVo);
        if (isVaCoverMustPoint) {
            return null;
        }

        // 当前考勤日的上班考勤起始时刻的前后范围
        LocalDateTime curStart = curInfo.getStartBeforeScope();
        LocalDateTime curEnd = curInfo.getStartAfterScope();

        // 上一个考勤日为无计划休息
        if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
            // 按上一个考勤日获取离班的时间范围
            OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);

            // 离班范围不超过当前上班打卡点
            if (offRangeVo.getRangeEnd().isAfter(curInfo.getAbsoluteSignUtc())) {
                // The previous day's off range may not run past this day's on-duty sign instant.
                offRangeVo.setRangeEnd(curInfo.getAbsoluteSignUtc());
            }
            // 离班范围须在上一个考勤日的上班开始时刻之后
            Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            // Keeps the off range strictly after the previous day's recorded work start, moving
            // its start one second later than that time.
            if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1)) &&
                    offRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
                offRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
            }

            // The window is the overlap: the later of the two starts and the earlier of the two
            // ends. Example: cur 06:00–11:00 and off 22:00 (previous day)–09:00 give 06:00–09:00.
            LocalDateTime start = curStart.isAfter(offRangeVo.getRangeStart()) ? curStart : offRangeVo.getRangeStart();
            LocalDateTime end = curEnd.isBefore(offRangeVo.getRangeEnd()) ? curEnd : offRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // Continuing the example, the pre-range keeps 22:00 to 05:59:59 for the previous
                // day, and the out-range keeps 09:00:01 to 11:00 for today; the one-second offsets
                // keep the three ranges from overlapping.
                if (offRangeVo.getRangeStart().isBefore(start)) {
                    rangeVo.setPreRangeStart(offRangeVo.getRangeStart());
                    rangeVo.setPreRangeEnd(start.minusSeconds(1L));
                }
                if (end.isBefore(curEnd)) {
                    rangeVo.setRangeOutStart(end.plusSeconds(1L));
                    rangeVo.setRangeOutEnd(curEnd);
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            }
            return null;
        } else {
            // A planned or working previous shift takes its off range from its own last must-sign
            // point instead of genOffRangeVo.
            return genNotOffPreOutRange(matchVo, taskVo, curInfo);
        }
    }

    /**
     * Builds the overlap between the previous shift's last off-duty scope and this day's first
     * on-duty scope, returning null when there is no positive overlap.
     */
    private static TakeCardRangeVo genNotOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo) {
        // 当前考勤日的上班考勤起始时刻的前后范围
        LocalDateTime curStart = curInfo.getStartBeforeScope();
        LocalDateTime curEnd = curInfo.getStartAfterScope();
        // 获取上一个考勤日的必须打卡点
        List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(),
                matchVo.getPreTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().minusDays(1));
        if (HRCollUtil.isEmpty(preMustList)) {
            return null;
        }

        // 上一个考勤日的最后一次下班，须为取最晚卡
        MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
        // Only a "latest card" rule on the previous day's last point can share cards; other modes
        // end the search.
        if (!TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
            return null;
        }
        // 将上一个考勤日的必须打卡点转换为绝对时刻
        preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
        // The previous day is converted with its own hour offset (getPreTimeDiff), which may
        // differ from today's.
        preInfo.setTimeDiff(matchVo.getPreTimeDiff());

        // The off-duty scope is taken from the end-before/end-after bounds of the last must-sign
        // point.
        LocalDateTime preStart = preInfo.getEndBeforeScope();
        LocalDateTime preEnd = preInfo.getEndAfterScope();

        // 上一个考勤日的下班范围不超过当前上班打卡点
        if (preEnd.isAfter(curInfo.getAbsoluteSignUtc())) {
            // Clamps the previous day's off range so it never passes this day's on-duty sign
            // instant.
            preEnd = curInfo.getAbsoluteSignUtc();
        }
        // 当前考勤日的上班范围不早于上一个考勤日的下班打卡点
        if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
            // This day's on range may not begin before the previous day's off-duty sign instant.
            curStart = preInfo.getAbsoluteSignUtc();
        }
        // With two or more previous points, the off range must start after the second-to-last
        // point, so it cannot take cards that belong to that point.
        if (preMustList.size() > 1) {
            // 上一个考勤日的下班范围须在倒数第二个打卡点之后
            MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
            preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
            if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
                // Moved one second past that point's UTC instant so the point itself is excluded.
                preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1L);
            }
        }

        // 取上下限查找刷卡记录
        LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
        // Example: pre 17:00 (previous day)–02:00 and cur 00:00–10:00 give the window 00:00–02:00,
        // a pre-range of 17:00–23:59:59, and an out-range of 02:00:01–10:00.
        LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;

        // A zero-length or inverted overlap yields null, and callers then skip the intersection.
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            // 交集之前属于上一个考勤日的范围
            if (preStart.isBefore(start)) {
                // The part of the previous day's scope before the window stays with the previous
                // day.
                rangeVo.setPreRangeStart(preStart);
                rangeVo.setPreRangeEnd(start.minusSeconds(1L));
            }
            // 交集之后属于当前考勤日的范围
            if (end.isBefore(curEnd)) {
                rangeVo.setRangeOutStart(end.plusSeconds(1L));
                rangeVo.setRangeOutEnd(curEnd);
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        }
        return null;
    }


    /**
     * Reports whether any leave bill of the person's attendance file has entries covering the
     * given must-sign point.
     */
    private static boolean checkVaCoverMustPoint(MustSignInfoVo mustInfo, MatchTaskVo taskVo,
                                                 MatchVo matchVo) {
        // Leave bills are keyed by attendance file id, while the tag and sign maps above are keyed
        // by person id.
        List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        if (HRCollUtil.isEmpty(vaBills)) {
            return false;
        }
        for (VaBillWithTimeVo vo : vaBills) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            // Bills without entries are skipped; the first covering bill ends the loop with true.
            boolean isVaCoverMustPoint =  checkVaEntryCoverMustPoint(entryList, mustInfo);
            if (isVaCoverMustPoint) {
                return true;
            }
        }
        return false;
    }

    /*
     * Computes the clock-in windows that cross a day boundary for one attendance person and date: the
     * stretch shared by the current day and the previous or next day, plus the leftover pieces that
     * belong to only one side. Each builder starts from the current day's range, which is either the
     * scope around the working shift's last must-sign point or the off-day range from genOffRangeVo.
     * It then takes the neighbouring day's range, which is either that day's off-day range or the
     * scope around its nearest must-sign point. Both ranges are clamped against nearby sign points,
     * overtime and leave, then intersected. Must-sign points are moved to UTC by subtracting the day's
     * hour offset before any comparison. A null result means no shared window, and then no leftover
     * pieces are produced either.
     */
    /**
     * Declares no fields and only private static methods, so each result is built solely from the
     * MatchVo and MatchTaskVo passed in and the helpers inherited from MatchService, such as
     * genOffRangeVo, getTimeDiff, setTakeCardRuleProperties and checkVaCoverMustPoint.
     */
    /**
     * Returns true when any leave time slot contains the must-sign point, inclusive at both ends.
     * The point used is the local absoluteSign, not the UTC value. Entries with no slot list, and
     * slots missing a start or an end, are skipped rather than treated as covering.
     */
    private static boolean checkVaEntryCoverMustPoint(List<VaBillEntryEntityValidVo> entryList, MustSignInfoVo mustInfo) {
        Date mustPoint = WTCDateUtils.toDate(mustInfo.getAbsoluteSign());
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()) {
                    continue;
                }
                // Cutting seconds and milliseconds off both ends lets a slot starting at 08:00:30
                // still cover a point at exactly 08:00.
                Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                if (!vaStart.after(mustPoint) && !vaEnd.before(mustPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the window shared by the current off day's range and the previous day. It returns
     * null when there is no previous shift or the two ranges do not overlap.
     */
    private static TakeCardRangeVo getOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
        if (null == matchVo.getPreShift()) {
            return null;
        }
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        // Both conditions must hold for the previous day to contribute its own off-day range; any
        // other previous shift is judged by its last must-sign point instead.
        if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
            OffRangeVo preOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);
            Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            // When the previous day has a recorded work start, the previous range is pushed to one
            // second after it if it began earlier. For example, a range starting at 05:00 with a
            // work start of 08:00 becomes 08:00:01.
            if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))) {
                // 前一天区间开始不早于前一天的上班开始时间
                if (preOffRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
                    preOffRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
                }
            }
            // Intersection takes the later start and the earlier end. For example, a current range
            // of 06:00–20:00 and a previous range of 08:00:01–12:00 share 08:00:01–12:00.
            LocalDateTime start = curStart.isAfter(preOffRangeVo.getRangeStart()) ? curStart : preOffRangeVo.getRangeStart();
            LocalDateTime end = curEnd.isBefore(preOffRangeVo.getRangeEnd()) ? curEnd : preOffRangeVo.getRangeEnd();
            // The test is strict, so ranges that only touch at one instant give null.
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // The pre piece is the part of the previous range before the shared start, and the
                // out piece is the part of the current range after the shared end. Each piece
                // stops one second short so no instant lands in two pieces. In the example above
                // there is no pre piece, and the out piece is 12:00:01–20:00.
                if (preOffRangeVo.getRangeStart().isBefore(start)) {
                    rangeVo.setPreRangeStart(preOffRangeVo.getRangeStart());
                    rangeVo.setPreRangeEnd(start.minusSeconds(1));
                }
                if (end.isBefore(curEnd)) {
                    rangeVo.setRangeOutStart(end.plusSeconds(1));
                    rangeVo.setRangeOutEnd(curEnd);
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffPreOutRangeOffShift(matchVo, taskVo, offRangeVo);
        }
    }

    /**
     * Handles a previous day that is not an unplanned off day by pairing the scope around its last
     * must-sign point with the current off-day range. It returns null when that day has no
     * must-sign points, when its last point's end rule is not LATEST, or when there is no overlap.
     */
    private static TakeCardRangeVo genNotOffPreOutRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(), matchVo.getPreTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().minusDays(1));
        if (HRCollUtil.isEmpty(preMustList)) {
            return null;
        }
        MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
        if (TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
            // Subtracting preTimeDiff hours moves the local point to UTC, so 18:00 with an offset
            // of 8 becomes 10:00. Both values are set before the scope getters below are read.
            preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfo.setTimeDiff(matchVo.getPreTimeDiff());
        } else {
            return null;
        }
        LocalDateTime preStart = preInfo.getEndBeforeScope();
        LocalDateTime preEnd = preInfo.getEndAfterScope();
        // 当前区间开始不早于前一天最后一个卡点
        if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
            curStart = preInfo.getAbsoluteSignUtc();
        }
        // With an earlier point on the previous day, the previous range is moved to one second
        // after that point if it started earlier. For example, a second-to-last point at 12:00 UTC
        // moves a 11:00 start to 12:00:01, so a punch near the earlier point is not taken here.
        if (preMustList.size() > 1) {
            MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
            preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
            if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
                preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1);
            }
        }
        // Example: preStart 17:00, preEnd 23:00, curStart 18:00 and curEnd 23:59 give a shared
        // 18:00–23:00, a pre piece 17:00–17:59:59 and an out piece 23:00:01–23:59.
        LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
        LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (preStart.isBefore(start)) {
                rangeVo.setPreRangeStart(preStart);
                rangeVo.setPreRangeEnd(start.minusSeconds(1));
            }
            if (end.isBefore(curEnd)) {
                rangeVo.setRangeOutStart(end.plusSeconds(1));
                rangeVo.setRangeOutEnd(curEnd);
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }

    /**
     * Builds the window between a working current day and the next day. The current range is the
     * scope around the current shift's last must-sign point. It returns null with no next shift or
     * no current must-sign points.
     */
    private static TakeCardRangeVo getNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, ShiftVo shiftVo) {
        if (null == matchVo.getNextShift()) {
            return null;
        }
        List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(), matchVo.getTakeCardRule().getTimeSeqList(), matchVo.getLocalDate());
        if (HRCollUtil.isEmpty(mustList)) {
            return null;
        }
        MustSignInfoVo curInfo = mustList.get(mustList.size() - 1);
        // The last point is moved to UTC with the current day's offset before its scope is read.
        // Later clamps compare against this UTC value.
        curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
        curInfo.setTimeDiff(matchVo.getTimeDiff());
        LocalDateTime curStart = curInfo.getEndBeforeScope();
        LocalDateTime curEnd = curInfo.getEndAfterScope();
        // 加班和当前卡差几个小时，将结束时间，扩充几个小时
        if (null != shiftVo.getOtEndLast()) {
            // Example: last point 18:00 UTC, overtime ending 21:00 and a range end of 20:00 gives
            // a range end of 23:00.
            if (shiftVo.getOtEndLast().isAfter(curInfo.getAbsoluteSignUtc())) {
                Duration duration = Duration.between(curInfo.getAbsoluteSignUtc(), shiftVo.getOtEndLast());
                curEnd = curEnd.plusSeconds(duration.getSeconds());
            }
        }
        // An unplanned off next day contributes its off-day range, which may be trimmed by the day
        // after it.
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);
            // The day after next is matchDate plus two days. It counts only when a shift exists
            // for it and that shift is not an unplanned off day. Its take-card rule version valid
            // on that date is then looked up in ruleMap by rule id.
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            Optional<Shift> nextNextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextNextShiftOptional.isPresent() && !nextNextShiftOptional.get().getOffNonPlan()) {
                Shift nextNextShift = nextNextShiftOptional.get();
                long ruleBoId = nextNextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                // 获取第后天的取卡规则
                DynamicObject nextNextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextNextTakeCardRuleDy) {
                    TakeCardRule nextNextRule = setTakeCardRuleProperties(nextNextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextNextShift.getShiftDetailList(), nextNextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        // That day's first point is moved to UTC with that day's own offset from
                        // getTimeDiff, then caps the next range end. For example, a range ending
                        // at 09:00 with a first point at 08:00 UTC is cut to 08:00.
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if ((null != infoVo) && (null != timeZoneVo)) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }
            // 次日区间开始不早于当日最后一个卡点
            if (nextOffRangeVo.getRangeStart().isBefore(curInfo.getAbsoluteSignUtc())) {
                nextOffRangeVo.setRangeStart(curInfo.getAbsoluteSignUtc());
            }
            // 获取规则时间的交集
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // The next piece is the part of the next range after the shared end, and the out
                // piece is the part of the current range before the shared start. For example,
                // current 17:00–23:00 and next 18:00–08:00 share 18:00–23:00, leave 23:00:01–08:00
                // as the next piece and 17:00–17:59:59 as the out piece.
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                if (start.isAfter(curStart)) {
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffNextOnRange(matchVo, taskVo, curInfo, curStart, curEnd);
        }
    }

    /**
     * Handles a working next day by pairing its first must-sign point's scope with the current
     * range. curInfo must already carry its UTC value. It returns null when the next day has no
     * points, when the first point's start rule is not EARLIEST, when leave covers that point, or
     * when there is no overlap.
     */
    private static TakeCardRangeVo genNotOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo, LocalDateTime curStart, LocalDateTime curEnd) {
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(), matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);
        if (TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            // 次日第一个卡点被休假覆盖时不取区间
            boolean isVaCoverMustPoint = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaCoverMustPoint) {
                return null;
            }
            // The leave check runs first, so a covered point is never converted. Conversion uses
            // the next day's offset, before the scopes are read.
            nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfo.setTimeDiff(matchVo.getNextTimeDiff());
        } else {
            return null;
        }
        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();
        // 次日加班开始早于第一个卡点时，区间开始按差值前移
        Map<Date, OtDutyDateStartEndTime> map = taskVo.getOtApplyMap().get(matchVo.getAttPersonId());
        if (!CollectionUtils.isEmpty(map)) {
            if (null != map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)))) {
                OtDutyDateStartEndTime otApply = map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)));
                if (null != otApply && otApply.getStartTime() != null) {
                    // Overtime start is moved to UTC with the next day's offset. For example, a
                    // first point at 09:00 UTC and overtime starting at 07:00 UTC move nextStart
                    // two hours earlier.
                    LocalDateTime start = WTCDateUtils.toLocalDateTime(otApply.getStartTime());
                    start = start.minusHours(matchVo.getNextTimeDiff());
                    if (nextInfo.getAbsoluteSignUtc().isAfter(start)) {
                        Duration duration = Duration.between(start, nextInfo.getAbsoluteSignUtc());
                        nextStart = nextStart.minusSeconds(duration.getSeconds());
                    }
                }
            }
        }
        // 当日区间结束不晚于次日第一个卡点
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }
        // 次日区间开始不早于当日最后一个卡点
        if (nextStart.isBefore(curInfo.getAbsoluteSignUtc())) {
            nextStart = curInfo.getAbsoluteSignUtc();
        }
        // A second point on the next day caps the next range one second before it. For example, a
        // second point at 12:00 UTC turns a 13:00 end into 11:59:59.
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }

        // The intersection and its leftover pieces follow the same rules as the off-day branch
        // above: the next piece follows the shared end, and the out piece precedes the shared
        // start.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (nextEnd.isAfter(end)) {
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            if (start.isAfter(curStart)) {
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }

    /**
     * Same as getNextOnRange, except the current range is the current off-day range. There is no
     * current last sign point to clamp the next range against, so that step is absent here.
     */
    private static TakeCardRangeVo getOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo) {
        if (null == matchVo.getNextShift()) {
            return null;
        }
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            Optional<Shift> nextNextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextNextShiftOptional.isPresent() && !nextNextShiftOptional.get().getOffNonPlan()) {
                Shift nextNextShift = nextNextShiftOptional.get();
                long ruleBoId = nextNextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                // 获取第后天的取卡规则
                DynamicObject nextNextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextNextTakeCardRuleDy) {
                    TakeCardRule nextNextRule = setTakeCardRuleProperties(nextNextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextNextShift.getShiftDetailList(), nextNextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if ((null != infoVo) && (null != timeZoneVo)) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }
            // 获取规则时间的交集
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                if (start.isAfter(curStart)) {
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffNextOnRangeOffShift(matchVo, taskVo, offRangeVo);
        }
    }

    /**
     * Mirrors genNotOffNextOnRange for a current off day. It uses the off-day range as the current
     * range, makes no overtime adjustment, and does not clamp the next start against a current
     * sign point.
     */
    private static TakeCardRangeVo genNotOffNextOnRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(), matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);
        if (TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            // 次日第一个卡点被休假覆盖时不取区间
            boolean isVaCoverMustPoint = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaCoverMustPoint) {
                return null;
            }
            nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfo.setTimeDiff(matchVo.getNextTimeDiff());
        } else {
            return null;
        }
        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();
        // 当日区间结束不晚于次日第一个卡点
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }
        // A second point on the next day caps the next range one second before it, so a punch for
        // that point is not drawn into this window.
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }
        // Later start and earlier end form the shared window. For example, next 07:00–10:00 and
        // current 00:00–09:00 UTC share 07:00–09:00, with out piece 00:00–06:59:59 and next piece
        // 09:00:01–10:00.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (nextEnd.isAfter(end)) {
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            if (start.isAfter(curStart)) {
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }

    /*
     * Builds the per-day shift context for one attendance person and picks the sign card that a
     * one-card shift keeps. generateShiftVo or generateOffShiftVo builds a ShiftVo. It holds the first
     * and last must-sign bounds, the limits set by the neighbouring days, overtime data, core-work
     * margins and the take-card rule. calculateOnceCard filters the person's sign cards against those
     * limits, and getSignCardByOnceTaskCardMode chooses one card with the window helpers
     * getSignRangeStart and getSignRangeEnd. initMultiCard and initMultiCardEntryForTrial turn the
     * same MatchVo must-sign list into multi-card records, one entry per must-sign point.
     */
    /**
     * 用于试算的多卡信息，不产生多卡实体
     */
    private static List<MultiCardEntryDTO> initMultiCardEntryForTrial(MatchVo matchVo) {
        // One DTO is built per must-sign point, in list order, so entry i always matches
        // getShiftMustSignList().get(i).
        List<MultiCardEntryDTO> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());
        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            MultiCardEntryDTO entry = new MultiCardEntryDTO();
            entry.setAttPersonId(matchVo.getAttPersonId());
            //匹配时间
            entry.setMatchDate(Date.from(matchVo.getLocalDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
            //必签时间
            entry.setMustPoint(Date.from(mustSign.getAbsoluteSign().atZone(ZoneId.systemDefault()).toInstant()));
            //必签时间
            entry.setMustPointUtc(Date.from(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff()).atZone(ZoneId.systemDefault()).toInstant()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * 初始化多卡及多卡分录数据
     */
    private static MultiCard initMultiCard(MatchVo matchVo) {

        MultiCard multiCard = new MultiCard();
        // Sized from the must-sign list because the loop below adds exactly one entry per
        // must-sign point.
        List<MultiCardEntry> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());
        multiCard.setAttPersonId(matchVo.getAttPersonId());
        multiCard.setAttFileId(matchVo.getAttFileId());
        multiCard.setAttFileBoId(matchVo.getAttFileBoId());
        multiCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        //管理组织
        multiCard.setOrgId(matchVo.getOrgId());
        multiCard.setAdminOrgId(matchVo.getAdminOrgId());
        //考勤卡号
        multiCard.setAttCard(matchVo.getAttCardNo());
        //考勤日期
        multiCard.setShiftDate(matchVo.getLocalDate());
        //班次
        multiCard.setShiftId(matchVo.getShift().getId());
        //主职岗位
        multiCard.setPositionId(matchVo.getPositionId());
        multiCard.setJobId(matchVo.getJobId());
        multiCard.setManagingScopeId(matchVo.getManagingScopeId());
        multiCard.setCompanyId(matchVo.getCompanyId());
        //affiliateAdminOrgId
        multiCard.setAffiliateAdminOrgId(matchVo.getAffiliateAdminOrgId());
        multiCard.setEmpGroupId(matchVo.getEmpGroupId());
        //派遣客户
        multiCard.setDependencyId(matchVo.getDependencyId());
        //dependencyTypeId
        multiCard.setDependencyTypeId(matchVo.getDependencyTypeId());
        //约定工时地
        multiCard.setWorkplaceId(matchVo.getWorkplaceId());
        multiCard.setAgreedLocationId(matchVo.getAgreedLocationId());
        //周数
        multiCard.setWeek(matchVo.getWeek());
        //日期类型
        multiCard.setDateTypeId(matchVo.getDateTypeId());
        //是否休息班
        multiCard.setOffShift(matchVo.getShift().isOff());
        // Both rest flags come from the shift itself, so matchVo.getShift() must be non-null here,
        // as it must be for getId above.
        multiCard.setNotPlan(matchVo.getShift().getOffNonPlan());

        //多卡分录
        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            MultiCardEntry entry = new MultiCardEntry();
            entry.setAttPersonId(matchVo.getAttPersonId());
            //匹配时间
            entry.setMatchDate(matchVo.getLocalDate());
            //必签时间
            entry.setMustPoint(mustSign.getAbsoluteSign());
            //必签时间
            entry.setMustPointUtc(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entryList.add(entry);
        }
        multiCard.setEntryList(entryList);
        return multiCard;
    }


    // 一卡式策略处理
    private static void processOnceCard(MatchTaskVo taskVo, MatchVo matchVo,
                                        List<SignCard> signCardList, ShiftVo shiftVo) {
        // The chosen card may be null when nothing qualifies, and it is still handed to
        // saveOnceCard.
        SignCard signCard = calculateOnceCard(taskVo, matchVo, signCardList, shiftVo);

        CardMatchHelper.saveOnceCard(taskVo, false, signCard, matchVo);
    }


    // 计算一卡式
    private static SignCard calculateOnceCard(MatchTaskVo taskVo, MatchVo matchVo,
                                              List<SignCard> signCardList, ShiftVo shiftVo) {
        if (CollectionUtils.isEmpty(signCardList)) {
            // With no cards at all, the neighbour-boundary lookups below are skipped entirely.
            return null;
        }
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(matchVo, shiftVo);

        List<SignCard> legalSignCards = signCardList;
        if (null != nextEffectiveSignPoint) {
            // The bound is strict: a card exactly at the next effective point is dropped, and
            // cards without a UTC time are removed too.
            legalSignCards = signCardList.stream().
                    filter(signCard -> {
                        return null != signCard.getSignPointUtc() && signCard.getSignPointUtc().isBefore(nextEffectiveSignPoint);
                    }).collect(Collectors.toList());
        }
        if (null != previousEffectiveSignPoint) {
            legalSignCards = legalSignCards.stream().
                    filter(signCard -> {
                        // This bound is also strict, so a card equal to the previous effective
                        // point is rejected.
                        return null != signCard.getSignPointUtc() && signCard.getSignPointUtc().isAfter(previousEffectiveSignPoint);
                    })
                    .collect(Collectors.toList());
        }

        //早于前一班次末次必签点的打卡视为非法
        if (null != shiftVo && null != shiftVo.getPreMustSignLast()) {
            // This bound is inclusive, unlike the effective-point filters: a card exactly at the
            // previous shift's last must-sign point stays. Null UTC times are removed here as
            // well. When none of the four filters applies, cards with null times can reach the
            // mode selection.
            legalSignCards = legalSignCards.stream()
                    .filter(signCard ->
                            null != signCard.getSignPointUtc()
                                    && !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())
                    ).collect(Collectors.toList());
        }
        //晚于后一班次首次必签点的打卡视为非法
        if (null != shiftVo && null != shiftVo.getNextMustSignFirst()) {
            // This bound is also inclusive: a card exactly at the next shift's first must-sign
            // point is kept.
            legalSignCards = legalSignCards.stream()
                    .filter(signCard ->
                            null != signCard.getSignPointUtc()
                                    && !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())
                    ).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(legalSignCards)) {
            return null;
        }

        String onceTaskCardMode = matchVo.getShift().getOneCardType();
        List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
        // The mode code comes from the shift. An empty code falls back to RANGE, and an unknown
        // code yields null.
        return getSignCardByOnceTaskCardMode(onceTaskCardMode, mustSignInfoList, shiftVo, legalSignCards, matchVo);
    }

    // 一卡式策略处理
    private static SignCard getSignCardByOnceTaskCardMode(String onceTaskCardMode, List<MustSignInfoVo> mustSignInfoList, ShiftVo shiftVo, List<SignCard> legalSignCards, MatchVo matchVo) {
        SignCard signCard = null;
        if (HRStringUtils.isEmpty(onceTaskCardMode) || OnceCardModeEnum.RANGE.getCode().equals(onceTaskCardMode)) { // 不设置，或处理策略为区间
            for (MustSignInfoVo mustSign : mustSignInfoList) {
                // indexOf returns the first equal element, so the index fed to the window helpers
                // depends on MustSignInfoVo equality rather than loop position.
                int index = mustSignInfoList.indexOf(mustSign);
                LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
                LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
                List<SignCard> signCards = CardMatchHelper.getSignCardsInRange(startDateTime, endDateTime, legalSignCards);
                // Windows are tried in must-sign order, and the first window holding any card
                // wins. Only its element 0 is kept, so later windows are never examined once one
                // matches.
                if (!CollectionUtils.isEmpty(signCards)) { // 区间内有打卡时间，取第一条
                    signCard = signCards.get(0);
                    break;
                }
            }
        } else if (OnceCardModeEnum.START.getCode().equals(onceTaskCardMode)) {// 首个必签卡
            // 取首次必签记录
            MustSignInfoVo mustSignFirst = mustSignInfoList.get(0);
            LocalDateTime firstStart = getSignRangeStart(0, mustSignInfoList, shiftVo);
            LocalDateTime firstEnd = getSignRangeEnd(0, mustSignInfoList, shiftVo);
            List<SignCard> firstSignCards = CardMatchHelper.getSignCardsInRange(firstStart, firstEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(firstSignCards)) {
                signCard = getSignCardByTaskCardRule(firstSignCards, mustSignFirst);
            }
        } else if (OnceCardModeEnum.END.getCode().equals(onceTaskCardMode)) { // 末个必签卡
            MustSignInfoVo mustSignLast = mustSignInfoList.get(mustSignInfoList.size() - 1);
            LocalDateTime lastStart = getSignRangeStart(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            LocalDateTime lastEnd = getSignRangeEnd(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            List<SignCard> lastSignCards = CardMatchHelper.getSignCardsInRange(lastStart, lastEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(lastSignCards)) {
                signCard = getSignCardByTaskCardRule(lastSignCards, mustSignLast);
            }
        } else if (OnceCardModeEnum.NOT_REST.getCode().equals(onceTaskCardMode)) { // 排除类型为"B"的班次明细
            // Details whose outWorkType is "B" are left out before the first card is searched.
            // REST below passes every detail.
            List<ShiftDetail> shiftDetails = matchVo.getShift().getShiftDetailList().stream().filter(d -> !StringUtils.equals(d.getOutWorkType(), "B")).collect(Collectors.toList());
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, shiftDetails, matchVo.getLocalDate());
        } else if (OnceCardModeEnum.REST.getCode().equals(onceTaskCardMode)) { // 使用全部班次明细
            List<ShiftDetail> details = matchVo.getShift().getShiftDetailList();
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, details, matchVo.getLocalDate());
        }
        return signCard;
    }

    /**
     * 任务式取卡处理
     */
    private static SignCard getSignCardByTaskCardRule(List<SignCard> signCards, MustSignInfoVo mustSign) {
        String takeCardRule = mustSign.getTakeCardRule();
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            // EARLIEST and LATEST take the list ends, so the window list is treated as ordered by
            // sign time.
            return signCards.get(0);
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            return signCards.get(signCards.size() - 1);
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) { // 向前
            // FORWARD keeps cards at or before the UTC must point and returns the last one. With
            // cards at 08:50, 08:58 and 09:05 and a must point of 09:00, it returns 08:58;
            // BACKWARD would return 09:05. Both return null when nothing lies on their side.
            List<SignCard> preRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(preRecentList)) {
                return null;
            }
            // 最接近
            return preRecentList.get(preRecentList.size() - 1);
        } else if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            List<SignCard> nextRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) >= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            // 最接近
            return nextRecentList.get(0);
        } else if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            // NEAREST passes the same-length setting through to getRecentPoint, which settles ties
            // between equally distant cards.
            String takeCardSameLen = mustSign.getTakeCardSameLen();
            return getRecentPoint(signCards, takeCardSameLen, mustSign.getAbsoluteSignUtc());
        }
        // An unrecognised take-card rule selects no card.
        return null;
    }

    private static LocalDateTime getSignRangeStart(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        // A sign-on point opens its window at startBeforeScope and a sign-off point at
        // endBeforeScope. Anything other than Boolean.TRUE, including null, counts as sign-off.
        LocalDateTime startDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ?
                mustSignInfoVo.getStartBeforeScope() : mustSignInfoVo.getEndBeforeScope();
        // A null shiftVo leaves the plain scope boundary. getSignRangeEnd has no such check, so
        // window callers must pass a non-null shiftVo.
        if (null != shiftVo) {
            if (index == mustSignList.size() - 1) {
                BigDecimal coreEndRange = shiftVo.getCoreEndRange();
                if (coreEndRange != null) {
                    // For the last point the start moves earlier by coreEndRange minutes. For
                    // example, 17:30 with a coreEndRange of 60 becomes 16:30, and a negative range
                    // moves it later instead.
                    startDateTime = startDateTime.minusMinutes(coreEndRange.intValue());
                }
            }
            // This check runs after the last-point adjustment. With a single must-sign point and
            // overtime present, the overtime start therefore replaces the core-end adjustment.
            if (index == 0) {
                LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
                TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
                if (otStartFirst != null) {
                    //如果有延班取卡规则，则应用
                    if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                        // Only a positive delay range is used. A zero or null range falls back to
                        // the point's sBeforeScope minutes, so an overtime start of 18:00 with a
                        // scope of 30 opens the window at 17:30.
                        startDateTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange().intValue());
                    } else {
                        //否则取必签点的前区间
                        startDateTime = otStartFirst.minusMinutes(mustSignInfoVo.getsBeforeScope().intValue());
                    }
                }
            }
        }
        return startDateTime;
    }

    private static LocalDateTime getSignRangeEnd(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        // 一般任务式取卡，则取卡边界为必签前后区间边界
        LocalDateTime endDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ?
                mustSignInfoVo.getStartAfterScope() : mustSignInfoVo.getEndAfterScope();

        // The first point's window is extended later by coreStartRange minutes. For example, an
        // after-scope of 09:30 plus 60 gives 10:30.
        if (index == 0) {
            BigDecimal coreStartRange = shiftVo.getCoreStartRange();
            if (coreStartRange != null) {
                endDateTime = endDateTime.plusMinutes(coreStartRange.intValue());
            }
        }
        // For the last point, an overtime end replaces the boundary entirely. It uses the positive
        // delay range, or otherwise the eAfterScope minutes. With one must-sign point this
        // overrides the core-start extension above.
        if (index == mustSignList.size() - 1) {
            LocalDateTime otEndLast = shiftVo.getOtEndLast();
            TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
            if (otEndLast != null) {
                //如果有延班取卡规则，则应用
                if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                    endDateTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange().intValue());
                } else {
                    //否则取必签点的后区间
                    endDateTime = otEndLast.plusMinutes(mustSignInfoVo.geteAfterScope().intValue());
                }
            }
        }
        return endDateTime;
    }

    private static boolean isFrozenDate(MatchVo matchVo) {
        // Without both bounds nothing is frozen, so a half-configured frozen period never blocks a
        // day.
        if (Objects.isNull(matchVo.getFrozenStartDate()) || Objects.isNull(matchVo.getFrozenEndDate())) {
            return false;
        }
        // Both comparisons are inclusive, so the frozen start and end dates themselves count as
        // frozen.
        boolean startFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenStartDate()) >= 0;
        boolean endFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenEndDate()) <= 0;
        return startFlag && endFlag;
    }

    private static ShiftVo generateShiftVo(MatchTaskVo taskVo, List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo) {
        // With an empty must-sign list both bounds stay null. They are still passed to the
        // neighbour lookups, and setCoreWorkTime needs them non-null whenever the shift has
        // core-work details.
        LocalDateTime shiftFirstDateTime = null, shiftLastDateTime = null;
        if (!CollectionUtils.isEmpty(shiftMustSignList)) {
            shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
            shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
        }
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(shiftFirstDateTime);
        shiftVo.setMustSignLast(shiftLastDateTime);

        // 前一天反查,设置参考时间范围
        LocalDate preDate = matchVo.getLocalDate().minusDays(1L);
        // The previous-day lookup runs before the next-day lookup and before overtime. The
        // core-work margins are computed after both must-sign bounds are set, because
        // setCoreWorkTime measures from them.
        processPreShift(preDate, taskVo, shiftFirstDateTime, shiftVo, matchVo);

        // 后一天反查，设置参考时间范围
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1L);
        processNextShift(nextDate, taskVo, shiftLastDateTime, shiftVo, matchVo);

        if (matchVo.getTakeCardRule().isOvertimeTakeCardMode()) {
            // Overtime boundaries are filled only in overtime take-card mode. Otherwise
            // getOtStartFirst and getOtEndLast stay unset and the windows keep their scope
            // boundaries.
            CardMatchHelper.getOverTime(matchVo, shiftVo, taskVo);
        }

        setCoreWorkTime(matchVo.getShift(), shiftVo, matchVo);

        // The rule is copied onto shiftVo because the window helpers read the overtime delay range
        // from shiftVo, not from matchVo.
        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());

        return shiftVo;
    }

    private static ShiftVo generateOffShiftVo(MatchTaskVo taskVo, MatchVo matchVo, OffRangeVo offRangeVo) {

        // For a rest day, the rest range itself acts as the first and last must-sign bounds. No
        // overtime or core-work margins are computed, so the windows get no core or overtime
        // adjustment.
        LocalDateTime start = offRangeVo.getRangeStart(), end = offRangeVo.getRangeEnd();

        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(start);
        shiftVo.setMustSignLast(end);

        // 前一天反查,设置参考时间范围
        LocalDate preDate = matchVo.getLocalDate().minusDays(1L);
        processPreShift(preDate, taskVo, start, shiftVo, matchVo);

        // 后一天反查，设置参考时间范围
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1L);
        processNextShift(nextDate, taskVo, end, shiftVo, matchVo);

        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());

        return shiftVo;
    }

    private static void setCoreWorkTime(Shift shift, ShiftVo shiftVo, MatchVo matchVo) {

        List<ShiftDetail> details = shift.getShiftDetailList();
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        List<ShiftDetail> coreWorkList = details.stream()
                .filter(d -> StringUtils.equals(d.getOutWorkType(), "S"))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(coreWorkList)) {
            ShiftDetail coreWorkStart = coreWorkList.get(0);
            LocalDateTime coreStart= CardMatchHelper.getAbsoluteDateTime
                    (matchVo.getLocalDate(),
                            coreWorkStart.getRefStartDay(),
                            coreWorkStart.getShiftStartDate());
            // The local core start is shifted to UTC by timeDiff hours so it can be compared with
            // the UTC must-sign bounds.
            LocalDateTime coreStartUtc = coreStart.minusHours(matchVo.getTimeDiff());
            // The margin is the number of minutes from the first must-sign point to core start.
            // For example, a must point of 01:00 UTC and a core start of 10:00 local with timeDiff
            // 8 (02:00 UTC) gives 60. It is negative when core work starts first.
            Duration coreStartRange = Duration.between(shiftVo.getMustSignFirst(), coreStartUtc);
            shiftVo.setCoreStartRange(BigDecimal.valueOf(coreStartRange.toMinutes()));

            ShiftDetail coreWorkEnd = coreWorkList.get(coreWorkList.size() - 1);
            LocalDateTime coreEnd= CardMatchHelper.getAbsoluteDateTime
                    (matchVo.getLocalDate(),
                            coreWorkEnd.getRefEndDay(),
                            coreWorkEnd.getShiftEndDate());
            LocalDateTime coreEndUtc = coreEnd.minusHours(matchVo.getTimeDiff());

            // The end margin is measured from core end to the last must-sign point, so it is
            // positive when the last must point falls after core work ends.
            Duration coreEndRange = Duration.between(coreEndUtc, shiftVo.getMustSignLast());
            shiftVo.setCoreEndRange(BigDecimal.valueOf(coreEndRange.toMinutes()));
        }

    }

    //处理前一天反查
    private static void processPreShift(LocalDate preDate, MatchTaskVo taskVo, LocalDateTime shiftFirstDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // 设置 前一日班次 对当前日上班卡前区间的影响
        LocalDateTime preMustSignLast = getAbsoluteMustSignPoint(preDate, matchVo, shiftVo, true);
        shiftVo.setPreMustSignLast(preMustSignLast);

        LocalDateTime preActualSignLast = null;
        // A manual point tag for the previous day takes priority over every other source. The
        // fallbacks below run only when it gives nothing.
        preActualSignLast = getPreActualSignLastFromPointTag(preActualSignLast, taskVo, matchVo, shiftVo, preDate);

        if (null == preActualSignLast) {
            // The per-person maps are read without null checks, so taskVo must supply non-null
            // work-end, work-start and point-tag maps.
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());

            if (null != workEndMap && null != workEndMap.get(preDate)) {
                preActualSignLast = workEndMap.get(preDate);
            }else {
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
                if(null != workStartMap && null != workStartMap.get(preDate)){
                    preActualSignLast = workStartMap.get(preDate);
                    // A value found only as a work start is flagged as not an off-duty time, so
                    // later logic can tell it apart from a true end time.
                    shiftVo.setPreActualSignLastOff(false);
                }
            }
            if (null == preActualSignLast){
                // The point-tag "end" entry is used here whether or not manual tagging is on, as
                // the last resort.
                Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
                if (null != tagMap) {
                    Map<String, PointTagLog> map = tagMap.get(preDate);
                    if (null != map) {
                        PointTagLog end = map.get("end");
                        if (null != end) {
                            preActualSignLast = end.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // The actual time is recorded only when there is no previous must point, or when it is at
        // or after that point. An earlier actual sign-out is ignored, and preActualSignLast on
        // shiftVo stays unset.
        if (null == preMustSignLast || (null != preActualSignLast && preActualSignLast.compareTo(preMustSignLast) >= 0)) {
            shiftVo.setPreActualSignLast(preActualSignLast);
        }

        // processPreOffShift runs after the pre-day fields are set, so it sees the actual last
        // sign decided above.
        processPreOffShift(shiftVo, taskVo, matchVo);

        boolean isContinuePre = preMustSignLast != null && shiftFirstDateTime != null && matchVo.getTakeCardRule().isContinueCard();
        if (isContinuePre) {
            // Continuity holds only when the previous day's last must-sign point equals today's
            // first exactly, as in back-to-back shifts sharing one boundary.
            shiftVo.setContinuePre(preMustSignLast.compareTo(shiftFirstDateTime) == 0);
        }
    }

    private static LocalDateTime getPreActualSignLastFromPointTag(LocalDateTime preActualSignLast, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate preDate) {
        // The incoming value is returned unchanged unless manual tagging is on and the previous
        // day has an "end" tag.
        if (taskVo.isManualPointTag()) {
            Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
            if (null != tagMap) {
                Map<String, PointTagLog> map = tagMap.get(preDate);
                if (null != map) {
                    PointTagLog end = map.get("end");
                    if (null != end) {
                        preActualSignLast = end.getMultiPointUtc();
                    }
                }
            }
        }
        return preActualSignLast;
    }

    /*
     * Derives per-day card-matching values for one attendance person: the UTC window in which punches
     * are searched, the neighbouring shifts' boundary punch and must-sign times, check-card entries
     * for rest periods, and the choice among punches at equal distance from a must-sign time. Local
     * shift times become UTC by subtracting the hour offset that MatchVo holds for the current,
     * previous or next shift. Results are written into a shared ShiftVo, and check cards go into a set
     * on MatchTaskVo. MatchTaskVo also supplies per-person maps of work start times, work end times
     * and point-tag logs keyed by date, plus rule and config records keyed by id. processNextShift
     * fills the next-shift fields before it calls processNextOffShift, which only fills what is still
     * empty.
     */
    /**
     * Every member shown is private static, so each result depends only on the arguments passed in and
     * on the objects it writes to.
     */
    /**
     * 处理上个班次的缺勤任务打卡点
     */
    private static void processPreOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // The fallback runs only when neither a must-sign nor an actual punch is known for the
        // previous shift, so a value already set is never overwritten.
        if (null == shiftVo.getPreMustSignLast() && null == shiftVo.getPreActualSignLast()) {
            //取前天打卡
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
            // Two days before the match date, the day before the previous shift: a match date of
            // the 10th looks at the 8th.
            LocalDate beforePreDate = matchVo.getLocalDate().minusDays(2);
            LocalDateTime beforePreActualSignLast = null;
            // That day's work-end time is preferred, and its work-start time is used only when no
            // end time is recorded for the person on that date.
            if (null != workEndMap && null != workEndMap.get(beforePreDate)) {
                beforePreActualSignLast = workEndMap.get(beforePreDate);
            } else {
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
                if (null != workStartMap && null != workStartMap.get(beforePreDate)) {
                    beforePreActualSignLast = workStartMap.get(beforePreDate);
                }
            }
            if (null != beforePreActualSignLast) {
                // One second is added so the stored bound lies just after that punch rather than
                // on it.
                shiftVo.setPreActualSignLast(beforePreActualSignLast.plusSeconds(1L));
            }
        }
    }

    /**
     * 处理下个班次的缺勤任务打卡点
     */
    private static void processNextOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // Mirrors processPreOffShift: it runs only when the next shift has neither a must-sign nor
        // an actual first punch after processNextShift has set them.
        if (null == shiftVo.getNextMustSignFirst() && null == shiftVo.getNextActualSignFirst()) {
            //取后天打卡
            LocalDate afterNextDate = matchVo.getLocalDate().plusDays(2);
            LocalDateTime afterNextActualSignFirst = null;
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            if (null != workStartMap && null != workStartMap.get(afterNextDate)) {
                afterNextActualSignFirst = workStartMap.get(afterNextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
                if (null != workEndMap && null != workEndMap.get(afterNextDate)) {
                    afterNextActualSignFirst = workEndMap.get(afterNextDate);
                }
            }
            if (null != afterNextActualSignFirst) {
                // One second is subtracted so the bound sits just before that punch.
                shiftVo.setNextActualSignFirst(afterNextActualSignFirst.minusSeconds(1L));
            }
        }
    }

    /**
     * 处理下一个班次
     *
     * @param nextDate 下一班次日期
     * @param taskVo   配置项
     */
    private static void processNextShift(LocalDate nextDate, MatchTaskVo taskVo,
                                         LocalDateTime shiftLastDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // When a time is found, getAbsoluteMustSignPoint already stores it on shiftVo. Setting it
        // again here also writes null when the next shift has no rule or no must-sign points.
        LocalDateTime nextMustSignFirst = getAbsoluteMustSignPoint(nextDate, matchVo, shiftVo, false);
        shiftVo.setNextMustSignFirst(nextMustSignFirst);
        LocalDateTime nextActualSignFirst = null;
        // A manually tagged "start" point for nextDate takes precedence over every recorded punch
        // when manual tagging is enabled.
        nextActualSignFirst = getNextActualSignFirstFromPointTag(nextActualSignFirst, taskVo, matchVo, shiftVo, nextDate);
        // Fallback order: work start on nextDate, then work end on nextDate, then the "start"
        // point tag.
        if (null == nextActualSignFirst) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            if (null != workStartMap && null != workStartMap.get(nextDate)) {
                nextActualSignFirst = workStartMap.get(nextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
                if (null != workEndMap && null != workEndMap.get(nextDate)) {
                    nextActualSignFirst = workEndMap.get(nextDate);
                    // Marks that the first known time of the next day came from a work-end record,
                    // not a work-start record.
                    shiftVo.setNextActualSignFirstOn(false);
                }
            }
            // Unlike getNextActualSignFirstFromPointTag, this lookup does not depend on
            // isManualPointTag.
            if (null == nextActualSignFirst) {//无打卡时取下一班次的打点标记首卡
                Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
                if (null != tagMap) {
                    Map<String, PointTagLog> map = tagMap.get(nextDate);
                    if (null != map) {
                        PointTagLog start = map.get("start");
                        if (null != start) {
                            nextActualSignFirst = start.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // The actual first punch is kept only when there is no must-sign or the punch is strictly
        // earlier. With a must-sign of 09:00 UTC, 08:50 is stored and 09:05 is not, which leaves
        // the earlier field value. With no must-sign, a null punch is stored as null.
        if (null == nextMustSignFirst || (null != nextActualSignFirst && nextActualSignFirst.isBefore(nextMustSignFirst))) {
            shiftVo.setNextActualSignFirst(nextActualSignFirst);
        }
        // Runs after the fields above are settled, so the two-days-ahead fallback applies only
        // when both are still null.
        processNextOffShift(shiftVo, taskVo, matchVo);
        // The continuation flag is set only when the rule allows continuous cards and both times
        // exist. It is true only on exact equality: a next must-sign of 18:00 UTC matches a
        // shiftLastDateTime of 18:00 UTC, and 18:01 does not.
        if (nextMustSignFirst != null && shiftLastDateTime != null && matchVo.getTakeCardRule().isContinueCard()) {
            // 下一班次应签到时间与传入时间相同时标记为连班
            shiftVo.setContinueNext(nextMustSignFirst.compareTo(shiftLastDateTime) == 0);
        }
    }

    /**
     * Returns the incoming value unchanged unless manual tagging is on and the person has a
     * "start" tag log for nextDate.
     */
    private static LocalDateTime getNextActualSignFirstFromPointTag(LocalDateTime nextActualSignFirst, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate nextDate) {
        if (taskVo.isManualPointTag()) {//启用手动打标时
            // 取已打标的下一班次首卡时间
            Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
            if (null != tagMap) {
                Map<String, PointTagLog> map = tagMap.get(nextDate);
                if (null != map) {
                    PointTagLog start = map.get("start");
                    if (null != start) {
                        nextActualSignFirst = start.getMultiPointUtc();
                    }
                }
            }
        }
        return nextActualSignFirst;
    }

    /**
     * 计算前一班次最后或后一班次第一个应签时点(UTC)
     *
     * @param calculateDate 日期
     * @param matchVo       配置项
     * @param isPreShift    是否是上一个班次
     * @return 绝对时间
     */
    private static LocalDateTime getAbsoluteMustSignPoint(LocalDate calculateDate, MatchVo matchVo, ShiftVo shiftVo,
                                                          boolean isPreShift) {
        // Builds the must-sign list of the previous or next shift for calculateDate, converts each
        // entry to UTC with that shift's own offset, and returns the last (previous shift) or
        // first (next shift) entry's UTC time.
        List<MustSignInfoVo> mustSignInfoList;
        if (isPreShift) {
            Shift preShift = matchVo.getPreShift();
            // Without a previous shift or its take-card rule, null is returned and shiftVo is left
            // untouched.
            if (HRObjectUtils.isEmpty(preShift) || HRObjectUtils.isEmpty(preShift.getTakeCardRule())) {
                return null;
            }
            List<ShiftDetail> details = preShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(details,
                    preShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            for (MustSignInfoVo info : mustSignInfoList) {
                // The neighbouring shift's offset is used, which may differ from the current
                // day's. A local 09:00 with an offset of 8 becomes 01:00 UTC.
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
                info.setTimeDiff(matchVo.getPreTimeDiff());
            }
        } else {
            Shift nextShift = matchVo.getNextShift();
            if (HRObjectUtils.isEmpty(nextShift) || HRObjectUtils.isEmpty(nextShift.getTakeCardRule())) {
                return null;
            }
            List<ShiftDetail> details = nextShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(details,
                    nextShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            for (MustSignInfoVo info : mustSignInfoList) {
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
                info.setTimeDiff(matchVo.getNextTimeDiff());
            }
        }
        // An empty list yields null, and shiftVo is not written.
        if (!CollectionUtils.isEmpty(mustSignInfoList)) {

            // Index size-1 selects the last must-sign point for the previous shift, and index 0
            // selects the first one for the next shift.
            MustSignInfoVo mustSignInfoVo = mustSignInfoList.get(isPreShift ? mustSignInfoList.size() - 1 : 0);
            LocalDateTime absoluteMustSignPoint = mustSignInfoVo.getAbsoluteSignUtc();
            if (isPreShift) {
                shiftVo.setPreMustSignLast(absoluteMustSignPoint);
            } else {
                shiftVo.setNextMustSignFirst(absoluteMustSignPoint);
            }
            return absoluteMustSignPoint;
        }
        return null;
    }

    /**
     * 处理校验卡
     *
     * @param multiCard  实际打卡点集合
     * @param taskVo     取卡匹配器
     * @param matchVo    取卡匹配器
     * @param signCardList 全部signCard数据
     */
    private static void processCheckCard(MultiCard multiCard, MatchTaskVo taskVo, MatchVo matchVo,
                                         List<SignCard> signCardList) {
        // Rest periods are the shift details whose outWorkType is "B". A shift without them
        // produces no check card.
        List<ShiftDetail> details = matchVo.getShift().getShiftDetailList();
        List<ShiftDetail> restShiftDetail = details.stream()
                .filter(element -> StringUtils.equals(element.getOutWorkType(), "B"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(restShiftDetail)) {
            return;
        }

        // 班次引用的取卡规则id
        Long takeCardRuleBoId = matchVo.getShift().getTakeCardRule().getId();
        // 根据id查询取卡规则列表
        List<DynamicObject> takeCardRules = taskVo.getRuleMap().get(takeCardRuleBoId);
        // 根据匹配日期取一条取卡规则
        DynamicObject takeCardRule = SignCardCommonService.getDyDate(takeCardRules, matchVo.getMatchDate(), true);
        // With no rule record returned for the match date, the task only logs a warning and
        // produces no check card.
        if (null == takeCardRule) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡规则");
            return;
        }
        // 取卡规则引用的取卡配置id，查询取卡配置
        long configBoId = takeCardRule.getLong("takecardconfig.id");
        // An id of 0 means the rule has no config reference.
        if (configBoId == 0) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡配置");
            return;
        }
        List<DynamicObject> ruleConfigs = taskVo.getRuleConfigMap().get(configBoId);
        DynamicObject takeCardConfig = SignCardCommonService.getDyDate(ruleConfigs, matchVo.getMatchDate(), true);
        if (null == takeCardConfig) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡配置");
            return;
        }
        // 取卡配置中休息类型的明细
        List<DynamicObject> takeCardConfigRest = takeCardConfig.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(e -> HRStringUtils.equalsIgnoreCase(e.getString("classtimetype"), "2"))
                .collect(Collectors.toList());
        // 如果没有休息类型的配置明细或者休息班次明细与休息类型的配置明细数量不相等则不生成校验卡
        if (CollectionUtils.isEmpty(takeCardConfigRest)
                || restShiftDetail.size() != takeCardConfigRest.size()) {
            // Rest details and rest config rows are later paired by position, so their counts must
            // match.
            return;
        }
        // 取配置明细中只生成启用校验卡的
        List<DynamicObject> needCheckList = takeCardConfigRest.stream()
                .filter(element -> element.getBoolean("isopenvalid")).collect(Collectors.toList());
        // A check card is built only when at least one rest row enables validation.
        if (CollectionUtils.isEmpty(needCheckList)) {
            return;
        }

        // Header fields are copied from matchVo. The date and shift identify which scheduled day
        // this check card belongs to.
        CheckCard checkCard = new CheckCard();
        checkCard.setAttPersonId(matchVo.getAttPersonId());
        checkCard.setAttFileId(matchVo.getAttFileId());
        checkCard.setAttFileBoId(matchVo.getAttFileBoId());
        checkCard.setWeek(matchVo.getWeek());
        checkCard.setDateTypeId(matchVo.getDateTypeId());
        checkCard.setOrgId(matchVo.getOrgId());
        checkCard.setAttCard(matchVo.getAttCardNo());
        checkCard.setShiftDate(matchVo.getLocalDate());
        checkCard.setShiftId(matchVo.getShift().getId());
        List<CheckCardEntry> entryList = new ArrayList<>(needCheckList.size());
        // The i-th rest detail pairs with the i-th rest config row, and only rows with isopenvalid
        // produce an entry. The list capacity equals the number of enabled rows, which is exactly
        // how many entries are added.
        for (int i = 0; i < restShiftDetail.size(); i++) {
            ShiftDetail detail = restShiftDetail.get(i);
            DynamicObject rest = takeCardConfigRest.get(i);
            if (rest.getBoolean("isopenvalid")) {
                CheckCardEntry entry = new CheckCardEntry();
                // The entry is labelled with the rest detail's shift period id.
                entry.setPointDesc(detail.getShiftPeriodId());
                LocalDateTime restStartDateTime =
                        CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefStartDay(), detail.getShiftStartDate());
                // Rest bounds are turned into UTC with the current day's offset. A local rest of
                // 12:00–13:00 with an offset of 8 becomes 04:00–05:00 UTC.
                LocalDateTime restStartUtc = restStartDateTime.minusHours(matchVo.getTimeDiff());
                LocalDateTime restEndDateTime =
                        CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefEndDay(), detail.getShiftEndDate());
                LocalDateTime restEndUtc = restEndDateTime.minusHours(matchVo.getTimeDiff());
                // With no punches at all, the entry keeps only its point description and is still
                // added.
                if (!CollectionUtils.isEmpty(signCardList)) {
                    entry = fillCheckCard(entry, signCardList, multiCard, restStartUtc, restEndUtc, matchVo);
                }
                entryList.add(entry);
            }

        }
        checkCard.setEntryList(entryList);
        // One check card per call is added to the task-wide set.
        taskVo.getCheckCardSet().add(checkCard);
    }

    private static CheckCardEntry fillCheckCard(CheckCardEntry entry, List<SignCard> signCardList, MultiCard multiCard,
                                                LocalDateTime restStartUtc, LocalDateTime restEndUtc, MatchVo matchVo) {
        LocalDate localDate = matchVo.getLocalDate();
        for (SignCard signCard : signCardList) {
            LocalDateTime signPointUtc = signCard.getSignPointUtc();
            long sourceId = signCard.getSource();
            // Both rest bounds are inclusive: a punch at exactly restStartUtc or restEndUtc
            // qualifies.
            if (restStartUtc.compareTo(signPointUtc) <= 0 && signPointUtc.compareTo(restEndUtc) <= 0) {
                List<MultiCardEntry> entries = multiCard.getEntryList();
                boolean legal = true;
                // A punch is skipped when a multi-card entry already has the same UTC time and the
                // same source id, so one punch is not used as both a working card and a check
                // card.
                for (MultiCardEntry multiCardEntry : entries) {
                    if (null != multiCardEntry.getMultiPointUtc() && multiCardEntry.getMultiPointUtc().isEqual(signPointUtc)
                            && null != multiCardEntry.getSourceId() && sourceId == multiCardEntry.getSourceId()) {
                        legal = false;
                        break;
                    }
                }
                if (legal) {
                    entry.setTimeZoneId(signCard.getTimeZoneId());
                    entry.setCheckPoint(signCard.getSignPoint());
                    entry.setCheckPointUtc(signPointUtc);
                    entry.setSource(signCard.getSource());
                    entry.setAccessTag(signCard.getAccessTag());
                    entry.setDeviceId(signCard.getDeviceId());
                    entry.setSignCardId(signCard.getId());
                    // The point tag is derived from the punch's UTC time, the shift date and the
                    // current offset.
                    String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(), localDate, matchVo.getTimeDiff());
                    entry.setPointTag(pointTag);
                    entry.setPresetBiz1(signCard.getPresetBiz1());
                    entry.setPresetBiz2(signCard.getPresetBiz2());
                    return entry;
                }
            }
        }
        return entry;
    }


    /**
     * 计算今日取卡结束时间的逻辑方法
     *
     * @return 取卡结束时间
     */
    private static LocalDateTime getSearchCardEndPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo, Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        //取卡结束时间为班次最后结束时间+允许签退后时间段
        String lastRefEndDay = shift.getLastRefEndDay();
        // The end of the shift's last period is the base for the search end.
        int lastShiftEndDate = shift.getLastShiftEndDate();
        // The after-scope of the last must-sign entry is added, or the last time sequence's
        // end-after scope when the must-sign list is empty.
        LocalDateTime endTime = getSpecificDateTime(matchVo.getLocalDate(), lastRefEndDay, lastShiftEndDate, timeSeqList, false, mustSignInfoVos);
        //将当日排班本地时间转UTC
        endTime = endTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otEndLast = shiftVo.getOtEndLast();
        LocalDateTime mustSignLast = shiftVo.getMustSignLast();
        // 加班尾时间晚于班次尾时间时，按加班延后取卡
        if (otEndLast != null && mustSignLast.compareTo(otEndLast) < 0) {
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            LocalDateTime otDelayEndTime;
            if (matchVo.getTakeCardRule() != null
                    && takeCardRule.isOvertimeTakeCardMode()
                    && takeCardRule.getOtDelayRange() != null
                    && takeCardRule.getOtDelayRange() > 0) {
                // 加班取卡模式，取加班延迟时长配置时间
                otDelayEndTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange());
            } else {
                // 否则取最后一个时段的允许签退后时间段
                otDelayEndTime = otEndLast.plusMinutes(timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope());
            }
            // The later bound is kept. A shift end of 10:00 UTC plus 30 minutes gives 10:30,
            // overtime ending at 12:00 plus 60 gives 13:00, and 13:00 becomes the search end.
            endTime = endTime.compareTo(otDelayEndTime) > 0 ? endTime : otDelayEndTime;
        } else {
            // 否则清空加班尾时间
            shiftVo.setOtEndLast(null);
        }
        return endTime;
    }

    private static LocalDateTime getSpecificDateTime(LocalDate matchDate, String refDay, int shiftTime, List<TimeSeq> timeSeqList, boolean forward, List<MustSignInfoVo> mustSignInfoVos) {
        // The base local date-time comes from the match date, the reference-day code and the int
        // value, as resolved by CardMatchHelper.
        LocalDateTime absoluteDateTime = CardMatchHelper.getAbsoluteDateTime(matchDate, refDay, shiftTime);
        // With no time sequences, the base time is returned with no scope applied.
        if (!timeSeqList.isEmpty()) {
            if (forward) {
                int minute;
                // The must-sign entry's before-scope takes precedence, and the first time
                // sequence's start-before scope is used only when that entry is absent.
                Optional<MustSignInfoVo> firstMustSign = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, 0);
                minute = firstMustSign.isPresent() ? firstMustSign.get().getsBeforeScope() :
                        timeSeqList.get(0).getStartBeforeScope();
                absoluteDateTime = absoluteDateTime.minusMinutes(minute);
            } else {
                int minute;
                // The end case uses the last must-sign entry's after-scope, again falling back to
                // the last time sequence.
                Optional<MustSignInfoVo> lastMustSign = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, mustSignInfoVos.size() - 1);
                minute = lastMustSign.isPresent() ? lastMustSign.get().geteAfterScope() :
                        timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope();
                absoluteDateTime = absoluteDateTime.plusMinutes(minute);
            }
        }
        return absoluteDateTime;
    }

    /**
     * 计算今日取卡开始时间的逻辑方法
     *
     * @return 取卡开始时间
     */
    private static LocalDateTime getSearchCardBeginPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo, Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        //取卡开始时间为当天排班班次开始时间-允许签到前时间段
        ShiftDetail firstShiftDetail = shift.getShiftDetailList().get(0);
        // The start of the shift's first period is the base for the search begin.
        // The before-scope is subtracted from the base, and then the offset converts the result to
        // UTC.
        LocalDateTime beginTime = getSpecificDateTime(matchVo.getLocalDate(), firstShiftDetail.getRefStartDay(), firstShiftDetail.getShiftStartDate(), timeSeqList, true, mustSignInfoVos);
        //将当日排班本地时间转UTC
        beginTime = beginTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
        LocalDateTime mustSignFirst = shiftVo.getMustSignFirst();
        // 加班首时间早于班次首时间时，按加班提前取卡
        if (otStartFirst != null && mustSignFirst.compareTo(otStartFirst) > 0) {
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            LocalDateTime otDelayBeginTime;
            if (takeCardRule != null
                    && takeCardRule.isOvertimeTakeCardMode()
                    && takeCardRule.getOtDelayRange() != null
                    && takeCardRule.getOtDelayRange() > 0) {
                // 加班取卡模式，取加班延迟时长配置时间
                otDelayBeginTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange());
            } else {
                // 否则取第一个时段的允许签到前时间段
                otDelayBeginTime = otStartFirst.minusMinutes(timeSeqList.get(0).getStartBeforeScope());
            }
            // The earlier bound is kept. A shift start of 01:00 UTC minus 30 minutes gives 00:30,
            // overtime starting at 23:00 the previous day minus 60 gives 22:00, and 22:00 becomes
            // the search begin.
            beginTime = beginTime.compareTo(otDelayBeginTime) > 0 ? otDelayBeginTime : beginTime;
        } else {
            // 否则清空加班首时间
            shiftVo.setOtStartFirst(null);
        }
        return beginTime;
    }

    /**
     * 用签卡记录填充实际打卡点
     *
     * @param signCard  签卡记录
     * @param entry     实际打卡点
     * @param matchVo   matchVo
     */
    private static void fillMultiCard(SignCard signCard, MultiCardEntry entry, MatchVo matchVo) {
        LocalDateTime signPointUtc = signCard.getSignPointUtc();
        // The punch's local time becomes the effective point, and its UTC time is stored
        // separately below.
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setMultiPointUtc(signPointUtc);
        entry.setTimeZoneId(signCard.getTimeZoneId());
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        // The id is copied only when present, so a null id does not replace one already on the
        // entry.
        if (signCard.getId() != null) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        // The point tag needs a shift date and is left untouched when matchVo has none.
        if (matchVo.getLocalDate() != null) {
            // 计算打点标记
            String pointTag = CardMatchHelper.getPointTag(signPointUtc, matchVo.getLocalDate(), matchVo.getTimeDiff());
            entry.setPointTag(pointTag);
        }
    }


    /**
     * 从相同绝对时间的签卡记录中取最接近标准打卡时间的签卡记录
     *
     * @param signCardList  相同绝对时间的签卡记录
     * @param mustSignPoint 标准签到时间
     * @return 最接近标准签到时间的签卡记录
     */
    private static SignCard getRecentPoint(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint) {
        // The list is expected to hold at least one record. A single record is returned without
        // any comparison.
        if (signCardList.size() == 1) {
            return signCardList.get(0);
        }
        List<SignCard> result = new ArrayList<>(2);
        result.add(signCardList.get(0));
        // Distances are whole seconds, with both times read as UTC.
        long nearest = Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond()
                - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
        for (int index = 1; index < signCardList.size(); index++) {
            SignCard signCard = signCardList.get(index);
            long duration = Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond()
                    - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
            // Every record at the minimum distance is kept. For a must-sign of 09:00 and punches
            // at 08:58, 09:02 and 09:01, the distances are 120, 120 and 60 seconds, so only 09:01
            // remains.
            if (nearest >= duration) {
                if (nearest > duration) {
                    nearest = duration;
                    result.clear();
                    result.add(signCard);
                } else {
                    result.add(signCard);
                }
            }
        }
        if (result.size() == 1) {
            return result.get(0);
        }
        // 距离相同时:1-取第一条，其他取最后一条
        return HRStringUtils.equals("1", takeCardSameLen) ? result.get(0) : result.get(result.size() - 1);
    }

    /*
     * Computes effective attendance card points by matching raw sign-in and sign-out records against a
     * shift's must-sign points, and derives the boundary times that limit which cards a shift may
     * take. getEffectiveCard builds a MatchVo and ShiftVo for one date with zero time differences, and
     * matchEffectiveCard then converts the DTO cards and entries, narrows the cards for each must-sign
     * point by range and on/off tag, and fills each entry by the take-card rule, passing in the entry
     * before it. The previous and next effective-point helpers turn the neighbouring shifts' actual
     * and must-sign points and the person's start/end point tags into limits, moving one second
     * outward when cards are shared. The remaining methods find the time zone row for a date, log step
     * costs and run extension plugins.
     */
    /**
     * Returns the lower bound for cards of the must-sign point at mustSignIndex. An earlier entry
     * of this shift that already has an effective point wins: with mustSignIndex 2 and entries 0
     * and 1 both filled, entry 1's multiPointUtc is returned, and index 0 never finds one.
     * Otherwise the bound comes from the previous shift's data in shiftVo, a qualifying end tag
     * from the previous day, and whether the rule shares cards.
     */
    private static LocalDateTime getPreviousEffectiveSignPoint(MatchTaskVo matchTaskVo, List<MultiCardEntry> multiCardDataList,
                                                               MatchVo matchVo,ShiftVo shiftVo, int mustSignIndex) {


        //本班次已产生前一个有效打卡点,则由系统计算出来取前一条有效打卡点
        List<MultiCardEntry> effectiveCardDataList = multiCardDataList.stream()
                .filter(e->(!HRObjectUtils.isEmpty(e.getEffectivePoint())) && mustSignIndex > 0
                        && multiCardDataList.indexOf(e) < mustSignIndex).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(effectiveCardDataList)) {
            return effectiveCardDataList.get(effectiveCardDataList.size() - 1).getMultiPointUtc();
        }


        //若shiftVo为空则返回null
        if (null == shiftVo){
            return null;
        }

        //前一班最后的实际打卡点
        LocalDateTime previousEffectiveSignPoint = shiftVo.getPreActualSignLast();

        TakeCardRule rule = matchVo.getTakeCardRule();

        //前一日的下班标记点位于前一班最后必签点与本班首个必签点之间时,作为候选的前一有效打卡点
        LocalDateTime prePointTag = null;
        // Point tags are keyed by person, then date, then "start" or "end"; a missing level at any
        // step leaves prePointTag null.
        Map<LocalDate, Map<String, PointTagLog>> localDateMap = matchTaskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if(null != localDateMap) {
            LocalDate preDate = matchVo.getLocalDate().minusDays(1);
            Map<String, PointTagLog> pointTagMap = localDateMap.get(preDate);
            if (null != pointTagMap) {
                PointTagLog end = pointTagMap.get("end");
                if (null != end && null != end.getMultiPointUtc()) {
                    // The end tag qualifies when it lies in the closed span from the previous
                    // shift's last must-sign point to this shift's first must-sign point; with no
                    // previous must-sign point only the upper limit applies. For example, previous
                    // last 18:00, first 09:00 next day and tag 20:00 qualifies.
                    boolean flag = !end.getMultiPointUtc().isAfter(shiftVo.getMustSignFirst()) && (null == shiftVo.getPreMustSignLast()
                            || !(end.getMultiPointUtc().isBefore(shiftVo.getPreMustSignLast())));
                    if(flag) {
                        prePointTag = end.getMultiPointUtc();
                    }
                }
            }
        }

        //不共享打卡点
        boolean flag = previousEffectiveSignPoint != null && (rule == null || !rule.isCardShare());
        if(flag) {
            // A qualifying tag takes the place of the previous shift's actual point; the fallback,
            // the previous last must-sign point, may itself be null.
            if(null != prePointTag){
                //存在前一日下班标记点,不晚于首个必签点时取标记点,否则取前一班最后必签点
                return !prePointTag.isAfter(multiCardDataList.get(0).getMustPointUtc()) ? prePointTag : shiftVo.getPreMustSignLast();
            }
            //无标记点时,前一班最后实际打卡点不晚于首个必签点则取之,否则取前一班最后必签点
            return !previousEffectiveSignPoint.isAfter(multiCardDataList.get(0).getMustPointUtc()) ? previousEffectiveSignPoint : shiftVo.getPreMustSignLast();
        } else if(rule != null && rule.isCardShare() && previousEffectiveSignPoint != null) {
            //共享时,若前一班最后实际打卡点为 off 则提前一秒
            if(shiftVo.isPreActualSignLastOff()) {
                // Stepping one second back places the bound just before the shared card.
                return previousEffectiveSignPoint.minusSeconds(1);
            }

            // Returns the later of the previous shift's last must-sign point and its last actual
            // point; must-sign 18:00 and actual 17:55 give 18:00.
            return null != shiftVo.getPreMustSignLast() && shiftVo.getPreMustSignLast().isAfter(previousEffectiveSignPoint) ? shiftVo.getPreMustSignLast() : previousEffectiveSignPoint;
        } else {
            // With no previous actual point there is no lower bound, whatever the rule says.
            return null;
        }
    }

    /**
     * Simpler lower bound that uses only the previous shift's last actual point: as is when cards
     * are not shared, one second earlier when they are, otherwise null.
     */
    private static LocalDateTime getPreviousEffectiveSignPoint(MatchVo matchVo,ShiftVo shiftVo) {
        if (null != shiftVo){
            //前一班最后的实际打卡点
            LocalDateTime realDayBeginMinPoint = shiftVo.getPreActualSignLast();
            TakeCardRule rule = matchVo.getTakeCardRule();
            //不共享打卡点
            boolean flag = realDayBeginMinPoint != null && (rule == null || !rule.isCardShare());
            if(flag) {
                return realDayBeginMinPoint;
            } else if(rule != null && rule.isCardShare() && realDayBeginMinPoint != null) {
                return realDayBeginMinPoint.minusSeconds(1);
            }
        }
        return null;
    }

    /**
     * Returns the upper bound for this shift's cards, built from the next shift's first actual
     * point and the next day's start tag. Without card sharing a point is used only if it is not
     * before this shift's last must-sign point, else the next shift's first must-sign point; with
     * sharing the actual point moves one second later.
     */
    private static LocalDateTime getNextEffectiveSignPoint(MatchTaskVo matchTaskVo, MatchVo matchVo,ShiftVo shiftVo) {

        if(HRObjectUtils.isEmpty(shiftVo)){
            return null;
        }

        TakeCardRule rule = matchVo.getTakeCardRule();

        //下一班首个实际打卡点
        LocalDateTime realDayEndSignPoint = shiftVo.getNextActualSignFirst();

        //下一日的上班标记点
        LocalDateTime nextShiftPointTag = getNextShiftPointTag(realDayEndSignPoint, matchTaskVo, matchVo, shiftVo);

        //不共享打卡点
        boolean flag = (realDayEndSignPoint != null || nextShiftPointTag != null) && (rule == null || !rule.isCardShare());
        if(flag) {
            // Needs a non-empty must-sign list on matchVo, since the last element is read without
            // a check.
            LocalDateTime lastTimePoint = matchVo.getShiftMustSignList().get(matchVo.getShiftMustSignList().size()-1).getAbsoluteSignUtc();
            if(null != nextShiftPointTag){
                return !nextShiftPointTag.isBefore(lastTimePoint) ? nextShiftPointTag : shiftVo.getNextMustSignFirst();
            }
            // Reached only with a non-null actual point, because flag needs one of the two to be
            // set. Like the tag above, an actual point equal to the last must-sign point is accepted.
            return !realDayEndSignPoint.isBefore(lastTimePoint) ? realDayEndSignPoint : shiftVo.getNextMustSignFirst();
        } else if(rule != null && rule.isCardShare() && realDayEndSignPoint != null) {
            // The start tag is not consulted when cards are shared.
            return realDayEndSignPoint.plusSeconds(1);
        }
        return null;
    }

    /**
     * 下一日的上班标记点位于本班最后必签点与下一班首个必签点之间时返回该标记点
     */
    private static LocalDateTime getNextShiftPointTag(LocalDateTime realDayEndSignPoint,MatchTaskVo taskVo,MatchVo matchVo,ShiftVo shiftVo){
        // Same person, date and key lookup as the previous-day tag, but one day ahead and with the
        // "start" tag.
        Map<LocalDate, Map<String, PointTagLog>> localDateMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if(null != localDateMap) {
            LocalDate nextDate = matchVo.getLocalDate().plusDays(1);
            Map<String, PointTagLog> pointTagMap = localDateMap.get(nextDate);
            if (null != pointTagMap) {
                PointTagLog start = pointTagMap.get("start");
                if (null != start && null != start.getMultiPointUtc()) {
                    // Closed span check: with this shift's last must-sign at 18:00 and the next
                    // shift's first at 09:00, a start tag at 08:30 is returned, one at 09:30 is
                    // not.
                    boolean flag = !start.getMultiPointUtc().isBefore(shiftVo.getMustSignLast()) && (null == shiftVo.getNextMustSignFirst()
                            || !(start.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst())));
                    if (flag) {
                        return start.getMultiPointUtc();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 生成班次数据对象，含班次首次、最后一次必签点及核心工作时间
     */
    private static ShiftVo generateShiftVo(List<MustSignInfoVo> shiftMustSignList,
                                           MatchVo matchVo) {
        LocalDateTime shiftFirstDateTime = null;
        LocalDateTime shiftLastDateTime = null;
        // An empty or null list leaves both must-sign points null.
        if (!CollectionUtils.isEmpty(shiftMustSignList)) {
            shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
            shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
        }
        // Only the first and last must-sign points and the core work time are set; neighbour-shift
        // fields stay unset.
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(shiftFirstDateTime);
        shiftVo.setMustSignLast(shiftLastDateTime);

        //员工当天核心工作时间
        setCoreWorkTime(matchVo.getShift(), shiftVo, matchVo);
        return shiftVo;
    }

    /**
     * 获取有效打卡点
     * @param signCardList 签入签出数据
     * @param shift 班次
     * @param takeCardRule 取卡规则
     * @param matchDate 匹配日期
     * @return 匹配后多卡集合
     */
    public static List<MultiCardEntryDTO> getEffectiveCard(List<SignCardDTO> signCardList,Shift shift,TakeCardRule takeCardRule,LocalDate matchDate){
        // With no shift nothing is matched and an empty list is returned.
        if (shift == null){
            return new ArrayList<>();
        }
        List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
        // takeCardRule must be non-null, as its time sequence list is read here.
        List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(shiftDetailList, takeCardRule.getTimeSeqList(), matchDate);
        // This path applies no time zone, so the UTC sign time is the plain absolute sign, in line
        // with the zero time differences set below.
        for (MustSignInfoVo mustSignInfoVo : shiftMustSignList) {
            mustSignInfoVo.setAbsoluteSignUtc(mustSignInfoVo.getAbsoluteSign());
        }

        MatchVo matchVo = new MatchVo();
        matchVo.setTimeDiff(0);
        matchVo.setPreTimeDiff(0);
        matchVo.setNextTimeDiff(0);
        matchVo.setShift(shift);
        matchVo.setShiftMustSignList(shiftMustSignList);
        matchVo.setLocalDate(matchDate);

        ShiftVo shiftVo = CardMatchServiceImpl.generateShiftVo(shiftMustSignList,matchVo);
        List<MultiCardEntryDTO> entryList = initMultiCardEntryForTrial(matchVo);

        // The rule is set before matchEffectiveCard, which reads it back from matchVo.
        matchVo.setTakeCardRule(takeCardRule);
        return  matchEffectiveCard(entryList, matchVo, signCardList, shiftVo);

    }

    private static List<MultiCardEntryDTO> matchEffectiveCard(List<MultiCardEntryDTO> entryDtoList, MatchVo matchVo, List<SignCardDTO> signCardList, ShiftVo shiftVo) {
        //无打卡数据直接返回
        if (CollectionUtils.isEmpty(signCardList)) {
            // Without cards the entries come back unchanged, so none carries an effective point.
            return entryDtoList;
        }
        List<SignCard> matchSignCards = new ArrayList<>(signCardList.size());
        for (SignCardDTO signCardDTO : signCardList) {
            SignCard signCard = new SignCard();
            // Both sign fields get the same local time in the system default zone, keeping the
            // comparisons in one time base.
            signCard.setSignPointUtc(signCardDTO.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            signCard.setSignPoint(signCardDTO.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            matchSignCards.add(signCard);
        }
        // Entries are rebuilt in the same order, so entry i lines up with must-sign point i.
        List<MultiCardEntry> entries = new ArrayList<>(entryDtoList.size());
        for (MultiCardEntryDTO multiCardEntryDTO : entryDtoList) {
            MultiCardEntry entry = new MultiCardEntry();
            entry.setAttPersonId(matchVo.getAttPersonId());
            entry.setMatchDate(matchVo.getLocalDate());
            entry.setMustPoint(multiCardEntryDTO.getMustPoint().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            entry.setMustPointUtc(multiCardEntryDTO.getMustPointUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            entry.setPointDescId(multiCardEntryDTO.getPointDescId());
            entries.add(entry);
        }

        TakeCardRule takeCardRule = matchVo.getTakeCardRule();

        boolean restCardShare = takeCardRule.isRestCardShare();
        //休息时间段打卡点归属提前处理
        markSignCardBetweenRestTime(matchVo.getShift(), matchSignCards, matchVo);
        //根据取卡规则填充取卡点
        for (MultiCardEntry multiCardEntry : entries) {
            // indexOf returns the first equal element, which is the position used for the
            // must-sign lookup and the preceding entry.
            int index = entries.indexOf(multiCardEntry);
            // An empty MatchTaskVo is passed where a batch task context would otherwise go.
            List<SignCard> legalSignCards = getLegalSignCards(new MatchTaskVo(), shiftVo, multiCardEntry, entries, matchSignCards, matchVo, null);
            List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
            MustSignInfoVo info = mustSignInfoList.get(index);
            LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
            LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
            // Keeps cards inside the closed range between the computed start and end, both ends
            // included.
            List<SignCard> finalSignCards = legalSignCards.stream().filter(e -> (startDateTime.isBefore(e.getSignPointUtc())
                            && endDateTime.isAfter(e.getSignPointUtc())) || startDateTime.equals(e.getSignPointUtc()) || endDateTime.equals(e.getSignPointUtc()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }

            // The must-sign flag is unboxed here, so it must be set on every must-sign point.
            boolean isSignOn = info.getSignOn();
            //当前为上班卡，那么只用签入卡就够了，签出卡不用参与运算
            finalSignCards = finalSignCards.stream().filter(e -> {
                // Only cards tagged the opposite way are dropped; untagged cards stay for both on
                // and off points.
                return isSignOn ? !StringUtils.equals("off", e.getAccessTag()) : !StringUtils.equals("on", e.getAccessTag());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }

            // The first entry has no predecessor, so null is passed.
            MultiCardEntry preEntry = null;
            if (index > 0) {
                preEntry = entries.get(index - 1);
            }
            fillMultiCardByTakeCardRuleWithPreEntry(info, finalSignCards, multiCardEntry, matchVo, preEntry, restCardShare);
        }

        // The result has one DTO per entry in the same order, each holding only the effective
        // point, or null where nothing matched.
        List<MultiCardEntryDTO> result = new ArrayList<>(entries.size());
        Iterator<MultiCardEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            MultiCardEntry entry = iterator.next();
            MultiCardEntryDTO dto = new MultiCardEntryDTO();
            if (null != entry.getMultiPointUtc()) {
                dto.setEffectivePoint(Date.from(entry.getMultiPointUtc().atZone(ZoneId.systemDefault()).toInstant()));
            }
            result.add(dto);
        }

        return result;
    }

    /**
     * 获取时差、时区id
     */
    private static TimeZoneVo getTimeDiff(MatchTaskVo taskVo, LocalDate date, MatchVo matchVo) {
        // Time zone rows are grouped by attendance file; with none for this person the date cannot
        // be placed in a zone.
        List<DynamicObject> timeZoneList = taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
        if (CollectionUtils.isEmpty(timeZoneList)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("取卡匹配任务,考勤人[{}]在考勤日期[{}]不存在考勤档案的时区信息", matchVo.getAttPersonId(), date);
            }
            return null;
        }
        for (DynamicObject timeZone : timeZoneList) {
            // 时区从
            LocalDate start = timeZone.getDate("bsed").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 时区止
            LocalDate end = timeZone.getDate("bsled").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 时区时差
            int timeDiff = timeZone.getInt("tz.timedif");
            // The first row whose range holds the date wins, both ends inclusive: rows 1 to 10 and
            // 10 to 20 both hold the 10th, and the earlier one in the list is used.
            if (start != null && start.compareTo(date) <= 0 && end != null && end.compareTo(date) >= 0) {
                TimeZoneVo vo = new TimeZoneVo();
                vo.setTimeDiff(timeDiff);
                vo.setTimeZoneId(timeZone.getLong("tz.id"));
                return vo;
            }
        }
        // No row covers the date.
        return null;
    }

    private void costLog(String message, long start) {
        // start must be epoch milliseconds; the logged cost is the elapsed time since then.
        long now = new Date().getTime();
        LOG.info("cardmatch, step[{}], cost[{}]ms", message, now - start);
    }

    /**
     * Runs the intersection plugin first, so the debug line shows the continue-intersection flag
     * as the plugin left it.
     */
    private static void runBeforeIntersection(BeforeCardMatchIntersectionEvent param, CardMatchIntersectionExtPlugin extPlugin) {
        extPlugin.beforeIntersection(param);
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,【二开埋点】交集扩展方法:[beforeIntersection]调用开始,调用扩展类：{},考勤人[{}],匹配日期[{}],是否继续执行交集取卡[{}]",
                    extPlugin.getClass().getName(),
                    param.getMatchVoExt().getAttPersonId(),
                    param.getMatchVoExt().getLocalDate(),
                    param.isNeedIntersection());
        }
    }

    /**
     * Logs before the plugin runs, so the line marks where the plugin adjusts the off-shift
     * take-card range.
     */
    private static void adjustOffShiftTakeCardRange(OffShiftTakeCardRangeEvent param, CardMatchOffShiftExtPlugin extPlugin) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,【二开埋点】off班取卡范围扩展方法调用开始,调用扩展类：{}", extPlugin.getClass().getName());
        }
        extPlugin.afterOffShiftTakeCardRange(param);
    }

    /**
     * After the plugin adjusts the multi-card data, any non-empty extension map it produced is
     * stored on the task under "multiCardExtMap", replacing an earlier value under that key.
     */
    private static void adjustMultiCardAfterSingleMatch(AfterCardMatchEvent param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
                    extPlugin.getClass().getName());
        }
        extPlugin.adjustMultiCard(param);
        if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
            taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
        }
    }

    /**
     * Same steps as the single-person variant: plugin adjustment, then a non-empty extension map
     * stored on the task under "multiCardExtMap".
     */
    private static void adjustMultiCardAfterBatchMatch(AfterCardMatchEvent param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
                    extPlugin.getClass().getName());
        }
        extPlugin.adjustMultiCard(param);
        if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
            taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
        }
    }
}
