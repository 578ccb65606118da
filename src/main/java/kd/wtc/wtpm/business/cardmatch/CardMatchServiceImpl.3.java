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
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * Any exception raised while matching this person is logged at info level and swallowed, so
     * one person's failure never reaches the caller; partial details and logs already added to
     * taskVo stay in its lists.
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

            if (LOG.isInfoEnabled()) {
                LOG.info("cardmatch,执行异常(单人)", exception);
            }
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
                    afterExtPluginProxy.invokeReplace(plugin -> _lambda$singleAttMatch$7(param, taskVo, plugin));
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
            // Later steps read the first and last element of this list, so they expect it to be
            // non-empty.
            List<LocalDate> actualDateList = CardMatchHelper.getLocalDates(taskVo, start, end, attFile.getLong("id"));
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

}
