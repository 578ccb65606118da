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

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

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

}
