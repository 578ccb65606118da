/*
 * Runs one shard of a bill-apply task through fixed stages. It reads the task parameters, then
 * builds one check object per attendance file and sign entry of the bill. Subclass checks run
 * next, and card history is loaded for the files that passed. After the subclass writes bill data,
 * it builds per-file task details and subtask counts, calls back the dispatcher and saves
 * exception details. Progress is reported as 5, 10, 60, 90 and 100 between stages. All stages
 * share state through taskProcessVo and billtaskvo, and subclasses fill the three empty protected
 * hooks.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetail;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetailStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.BillExDetailVo;
import kd.wtc.wtpm.vo.suppleapply.BillSubTaskVo;
import kd.wtc.wtpm.vo.suppleapply.BillTaskProcessVo;

/**
 * 单据生成任务抽象服务
 *
 */
public abstract class BillApplyTaskHandleService {

    protected static final Log LOG = LogFactory.getLog(BillApplyTaskHandleService.class);
    /**
     * Both value objects are created once per instance and never reset, so a second doTaskProcess
     * on the same instance starts from whatever the previous run left in them.
     */
    protected BillTaskEntity billtaskvo = new BillTaskEntity();
    protected SignCardBillTypeEnum billType;

    protected BillTaskProcessVo taskProcessVo = new BillTaskProcessVo();
    protected int cacheTime = 30 * 60;

    public void doTaskProcess(WTCTaskParam taskParams) {
        LOG.info("BillApplyTaskHandleService.doTaskProcess begin");
        StopWatch watch = StopWatch.createStarted();
        try {
            // The start time is stamped before any stage runs, so it also covers runs that fail
            // later.
            billtaskvo.setStartDate(WTCDateUtils.toDate(LocalDateTime.now()));
            //1.预处理
            this.beforeProcess(taskParams);
            // A failed progress report is caught inside reportProgress, so it never stops the
            // stages that follow.
            reportProgress(taskProcessVo.getSubTaskId(), 5);
            //2.初始化
            this.initProcess();
            reportProgress(taskProcessVo.getSubTaskId(), 10);
            //3.开始执行
            this.beginProcess();
            reportProgress(taskProcessVo.getSubTaskId(), 60);
            //4.结束执行
            this.endProcess();
            reportProgress(taskProcessVo.getSubTaskId(), 90);
            //5.后操作
            this.afterProcess();
            reportProgress(taskProcessVo.getSubTaskId(), 100);
        } catch (Exception ex) {
            LOG.info("BillApplyTaskHandleService.applyTaskProcess.Exception:{}",
                    ExceptionUtils.getExceptionStackTraceMessage(ex));
            // The dispatcher is told of the failure before the exception is rethrown to
            // distribute.
            this.errorProcess();
            throw ex;
        }
        watch.stop();
        LOG.info("BillApplyTaskHandleService.doTaskProcess.taskParams&shardingAbleTask.end,time:{}ms", watch.getTime());
    }

    /**
     * 准备操作
     *
     * @param taskParams 任务参数
     */
    private void beforeProcess(WTCTaskParam taskParams) {
        List<Object> details = taskParams.getTaskShardingDetails();
        Map<String, Object> params = taskParams.getParams();
        // The "billid" parameter must hold a Long or be absent; any other type fails this cast
        // with ClassCastException.
        Long billId = (Long) params.get("billid");
        String taskCategory = taskParams.getTaskCategory();
        String dataChanged = (String) params.get("dataChanged");
        //任务批Id
        taskProcessVo.setTaskId(taskParams.getMainTaskId());
        //子任务Id
        taskProcessVo.setSubTaskId(taskParams.getTaskId());
        //分片明细
        taskProcessVo.setShardingDetails(details);
        //变化单据
        taskProcessVo.setDataChanged(dataChanged);
        //单据Id
        taskProcessVo.setBillId(billId);
        //任务类型
        taskProcessVo.setTaskCategory(taskCategory);
        //操作类型
        taskProcessVo.setOpType((String) params.get("opType"));
    }

    /**
     * 任务开始执行
     */
    private void initProcess() {
        // Subclasses are expected to load the bill into taskProcessVo here; the bill entity read
        // below comes only from this hook.
        this.getBillDataEntity();

        List<Object> shardingDetails = taskProcessVo.getShardingDetails();
        // Several shards for the same file collapse into one ID here, so the file query below asks
        // for each file once.
        Set<Long> attFileBoIds = Sets.newHashSetWithExpectedSize(shardingDetails.size());
        for (Object detail : shardingDetails) {
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            //任务人员档案
            attFileBoIds.add(shardingDetail.getAttFileBoId());
        }
        //任务人员档案IDs
        taskProcessVo.setAttFileBoIds(attFileBoIds);
        List<DynamicObject> attFileBoList = AttFileQueryHelper.queryAttFileByIds(
                SuppleApplyConstants.QUERY_ATTFILE_FIELD, Lists.newArrayList(taskProcessVo.getAttFileBoIds()));
        DynamicObject billInfoDy = taskProcessVo.getBillDataEntity();

        // Bills with several priority lines take their sign entries from "entryentitymultipri",
        // while all others use "entryentitysupinfo". The two builders turn the files and entries
        // into the check objects used by every later stage.
        boolean isMulPriSup = SignCardBatchService.billIsMulPri(billInfoDy);
        List<AdCheckVo> adCheckVoList;
        if (isMulPriSup) {
            DynamicObjectCollection supSignInfoBatchColl =
                    billInfoDy.getDynamicObjectCollection("entryentitymultipri");
            adCheckVoList = AdCheckService.genAdCheckVoListByMulPriSup(attFileBoList, supSignInfoBatchColl);
        } else {
            DynamicObjectCollection supSignInfoBatchColl =
                    billInfoDy.getDynamicObjectCollection("entryentitysupinfo");
            adCheckVoList = AdCheckService.genAdCheckVoList(attFileBoList, supSignInfoBatchColl);
        }
        taskProcessVo.setAdCheckVoList(adCheckVoList);
    }

    /***
     * 任务步骤执行
     */
    private void beginProcess() {
        //规则校验
        this.beginCheckData();

        List<AdCheckVo> adCheckVoList = taskProcessVo.getAdCheckVoList();
        Set<Long> checkPassAttFileBoIds = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        for (AdCheckVo adCheckVo : adCheckVoList) {
            if (adCheckVo.isCheckPass()) {
                checkPassAttFileBoIds.add(adCheckVo.getAttFileId());
            }
        }
        //通过校验的考勤档案BoID
        taskProcessVo.setCheckPassAttFileBoIds(checkPassAttFileBoIds);

        //获取所有人员档案的考勤卡记录
        Map<Long, List<DynamicObject>> cardHisDyListMap = SupSignHelper.queryCardHis(
                taskProcessVo.getCheckPassAttFileBoIds());
        // Card history is queried only for files that passed, so cardMap has no entry for a file
        // whose checks all failed.
        taskProcessVo.setCardMap(cardHisDyListMap);
    }


    /**
     * * 任务结束执行
     */
    private void endProcess() {
        // The base hook does nothing; any bill-data saving comes from the subclass.
        this.saveBillDetailData();
    }

    /***
     * 任务后处理
     */
    private void afterProcess() {
        List<AdCheckVo> adCheckVoList = taskProcessVo.getAdCheckVoList();
        List<Object> shardingDetails = taskProcessVo.getShardingDetails();

        //任务明细
        List<WTCCalTaskDetailEntity> billApplyTaskDetailList = new ArrayList<>(adCheckVoList.size());
        // Both maps are filled in one pass: one keyed by the check object's file ID, the other by
        // person ID.
        Map<Long, List<AdCheckVo>> attFileAdCheckVoMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<AdCheckVo>> personAdCheckVoMap = Maps.newHashMapWithExpectedSize(16);
        //分类处理
        groupAdCheckVoList(adCheckVoList, attFileAdCheckVoMap, personAdCheckVoMap);

        // One task detail is built per shard, matched to check objects by comparing the shard's
        // file BO ID with the check object's file ID.
        for (Object detail : shardingDetails) {
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            BillApplyTaskDetail billApplyTaskDetail = new BillApplyTaskDetail();
            billApplyTaskDetail.setTaskId(taskProcessVo.getTaskId());
            billApplyTaskDetail.setSubTaskId(taskProcessVo.getSubTaskId());

            //任务人档明细
            long attFileBoId = shardingDetail.getAttFileBoId();
            //任务人员档案
            billApplyTaskDetail.setAttFileId(shardingDetail.getAttFileId());
            billApplyTaskDetail.setAttFileBoId(attFileBoId);

            //人员
            Long attPersonId = shardingDetail.getAttPersonId();
            billApplyTaskDetail.setAttPersonId(attPersonId);

            // 人档处理任务明细
            List<AdCheckVo> attFileAdCheckVoList = attFileAdCheckVoMap.get(attFileBoId);
            if (CollectionUtils.isEmpty(attFileAdCheckVoList)) {
                // Shards whose file has no check objects produce no task detail, so the detail
                // list can be shorter than the shard list.
                continue;
            }

            //任务实际执行时间
            Tuple<Date, Date> dateRangeTuple = getAttFileApplyDateRange(attFileAdCheckVoList);
            billApplyTaskDetail.setRealCalStartDate(dateRangeTuple.item1);
            billApplyTaskDetail.setRealCalEndDate(dateRangeTuple.item2);

            //明细状态设置
            Optional<AdCheckVo> any = attFileAdCheckVoList.stream().filter(item -> !item.isCheckPass()).findAny();
            // Any entry that did not pass, including a not-run one, makes this state FAIL; the
            // finer SUCCESS, NOTRUN or FAIL split is set separately by
            // getBillApplyTaskDetailCount.
            WTCTaskDetailStatus status = WTCTaskDetailStatus.SUCCESS;
            if (any.isPresent()) {
                status = WTCTaskDetailStatus.FAIL;
            }
            billApplyTaskDetail.setTaskDetailState(status);

            //任务明细数
            getBillApplyTaskDetailCount(attFileAdCheckVoMap.get(attFileBoId), billApplyTaskDetail);

            billApplyTaskDetailList.add(billApplyTaskDetail);
        }


        //子任务
        BillSubTaskVo billSubTaskVo = new BillSubTaskVo();

        // Math.toIntExact throws ArithmeticException if the count exceeds the int range.
        long successCount = adCheckVoList.stream().filter(AdCheckVo::isCheckPass).count();
        //成功卡数量设置
        billSubTaskVo.setSuccessCard(Math.toIntExact(successCount));
        //人档数量及信息设置
        getSubTaskInfo(billSubTaskVo, attFileAdCheckVoMap, 1);
        //人员数量及信息设置
        getSubTaskInfo(billSubTaskVo, personAdCheckVoMap, 0);
        billtaskvo.setBillSubTaskVo(billSubTaskVo);

        billtaskvo.setTaskId(taskProcessVo.getTaskId());
        billtaskvo.setSubTaskId(taskProcessVo.getSubTaskId());
        billtaskvo.setTaskCategory(taskProcessVo.getTaskCategory());
        billtaskvo.setBillApplyTaskDetailList(billApplyTaskDetailList);

        //分布式任务接口回调
        BillApplyTaskHelper.callBackDispatchTask(billtaskvo);

        //收集错误记录
        getBillExDetail(adCheckVoList);
        //保存信息例外记录
        BillApplyTaskHelper.saveExDetail(billtaskvo);
    }

    /**
     * Null or zero IDs are still grouped here; getSubTaskInfo later drops those keys from its
     * totals.
     */
    private void groupAdCheckVoList(List<AdCheckVo> adCheckVoList, Map<Long, List<AdCheckVo>> attFileAdCheckVoMap,
                                    Map<Long, List<AdCheckVo>> personAdCheckVoMap) {
        for (AdCheckVo adCheckVo : adCheckVoList) {
            Long attFileId = adCheckVo.getAttFileId();
            Long attPersonId = adCheckVo.getPersonId();
            List<AdCheckVo> adCheckVoListOfAttFile = attFileAdCheckVoMap.computeIfAbsent(attFileId,
                    item -> Lists.newArrayListWithCapacity(16));

            adCheckVoListOfAttFile.add(adCheckVo);

            List<AdCheckVo> adCheckVoListOfPerson = personAdCheckVoMap.computeIfAbsent(attPersonId,
                    item -> Lists.newArrayListWithCapacity(16));
            adCheckVoListOfPerson.add(adCheckVo);
        }
    }

    /**
     * 任务异常退出操作
     */
    private void errorProcess() {
        BillApplyTaskHelper.callBackDispatchTaskOfError(taskProcessVo);
    }

    /**
     * 获取单据处理明细
     */
    protected void getBillDataEntity() {

    }

    /***
     * 规则校验
     */
    protected void beginCheckData() {

    }

    /***
     * 单据处理信息回写
     */
    protected void saveBillDetailData() {

    }

    /**
     * Returns the earliest and latest distinct sign dates. Example: dates 3rd, 1st, 3rd become
     * [1st, 3rd], giving (1st, 3rd). An empty list would fail on get(0), so the caller skips empty
     * lists.
     */
    private Tuple<Date, Date> getAttFileApplyDateRange(List<AdCheckVo> adCheckVos) {
        Set<Date> signDateSet = adCheckVos.stream().map(AdCheckVo::getSignDate).collect(Collectors.toSet());
        List<Date> signDateList = signDateSet.stream().sorted(Date::compareTo).collect(Collectors.toList());
        return new Tuple<>(signDateList.get(0), signDateList.get(signDateList.size() - 1));
    }

    /**
     * A passed entry counts as success, a failed entry with not-run type 0 counts as fail, and
     * every other entry counts as not run. Failures reported on the detail include the not-run
     * ones. Example: 5 entries, 2 passed, 1 failed with type 0 and 2 with type 4, give total 5,
     * success 2, fail 3 and status FAIL. An empty list gives count 0 = success, so the status is
     * SUCCESS.
     */
    private void getBillApplyTaskDetailCount(List<AdCheckVo> adCheckVos, BillApplyTaskDetail billApplyTaskDetail) {
        int count = 0;
        int success = 0;
        int fail = 0;
        int notRun = 0;
        if (!CollectionUtils.isEmpty(adCheckVos)) {
            count = adCheckVos.size();
            for (AdCheckVo adCheckVo : adCheckVos) {
                if (adCheckVo.isCheckPass()) {
                    success += 1;
                } else if (adCheckVo.getNotRunType() == 0) {
                    fail += 1;
                }
            }
            notRun = count - success - fail;
        }

        billApplyTaskDetail.setTotal(count);
        billApplyTaskDetail.setSuccess(success);
        billApplyTaskDetail.setFail(notRun + fail);

        if (success == count) {
            //全成功，明细状态为成功，子任务状态为成功
            billApplyTaskDetail.setStatus(BillApplyTaskDetailStatus.SUCCESS);
        } else if (notRun == count) {
            //全部不执行，明细状态为不执行，子任务状态为成功
            billApplyTaskDetail.setStatus(BillApplyTaskDetailStatus.NOTRUN);
        } else {
            //部分成功部分失败，明细状态为失败，子任务状态为失败
            billApplyTaskDetail.setStatus(BillApplyTaskDetailStatus.FAIL);
        }
    }

    /**
     * Any entry with a non-empty error message becomes an exception record, whether it passed or
     * not. When none has a message, the list on billtaskvo is left as it was.
     */
    private void getBillExDetail(List<AdCheckVo> adCheckVoList) {
        List<AdCheckVo> notCheckPass = adCheckVoList.stream().filter(item ->
                HRStringUtils.isNotEmpty(item.getErrorMsg())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notCheckPass)) {
            List<BillExDetailVo> billExDetailVoList = new ArrayList<>(notCheckPass.size());
            for (AdCheckVo adCheckVo : notCheckPass) {
                BillExDetailVo billExDetailVo = new BillExDetailVo();
                billExDetailVo.setEvaDate(adCheckVo.getSignDate());
                billExDetailVo.setAttFileId(adCheckVo.getAttFileId());
                billExDetailVo.setExCode("0");
                billExDetailVo.setExInfo(adCheckVo.getErrorMsg());
                billExDetailVo.setSuppleWorkTime(adCheckVo.getSuppleWorkTime());
                billExDetailVoList.add(billExDetailVo);
            }
            billtaskvo.setBillExDetailVoList(billExDetailVoList);
        }
    }

    /**
     * Each map key is one file or one person; null or 0 keys are left out of the total. A key
     * whose entries are all not run counts as not run, a key with any failed or not-run entry
     * counts as failed, and the rest count as success. Example: A all passed, B one passed and one
     * not run, C all not run, give total 3, fail 1, not run 1 and success 1.
     */
    private void getSubTaskInfo(BillSubTaskVo billSubTaskVo, Map<Long, List<AdCheckVo>> adCheckVoMap, int type) {
        int total = adCheckVoMap.size();
        int fail = 0;
        int notRun = 0;
        for (Map.Entry<Long, List<AdCheckVo>> entry : adCheckVoMap.entrySet()) {
            Long key = entry.getKey();
            if (key == null || key.equals(0L)) {
                total -= 1;
                continue;
            }

            List<AdCheckVo> value = entry.getValue();
            //子任务下，一个人的明细条数
            int detailCount = value.size();
            //子任务下，一个人的失败明细条数
            int failDetailCount = 0;
            //子任务下，一个人的不执行明细条数
            int notRunDetailCount = 0;
            for (AdCheckVo adCheckVo : value) {
                if (!adCheckVo.isCheckPass()) {
                    if (adCheckVo.getNotRunType() == 0) {
                        failDetailCount += 1;
                    } else {
                        notRunDetailCount += 1;
                    }
                }
            }

            if (notRunDetailCount == detailCount) {
                //某人明细全部不执行
                notRun += 1;
            } else if (failDetailCount + notRunDetailCount > 0) {
                //某人明细部分或者全部失败
                fail += 1;
            }
        }
        int success = total - fail - notRun;
        if (type == 0) {
            //type为0，则表示计算人员数
            billSubTaskVo.setTotalAttPerson(total);
            billSubTaskVo.setFailAttPerson(fail);
            billSubTaskVo.setSuccessAttPerson(success);
            billSubTaskVo.setNotRunAttPerson(notRun);
        } else {
            //type为1，则表示计算人档数
            billSubTaskVo.setTotalAttFile(total);
            billSubTaskVo.setFailAttFile(fail);
            billSubTaskVo.setSuccessAttFile(success);
            billSubTaskVo.setNotRunAttFile(notRun);
        }
    }

    /**
     * A failed report is logged and the dispatcher is told of the error, but the exception is not
     * rethrown, so doTaskProcess carries on with its stages.
     */
    private void reportProgress(long subTaskId, int progress) {
        try {
            WTCShardingAbleTask.WTCShardingTaskHelper.reportProgress(subTaskId, progress);
        } catch (Exception ex) {
            LOG.error("BillApplyTaskHandleService.reportProgress.error", ex);
            this.errorProcess();
        }
    }

    /**
     * Returns true only when the global part-success-submit switch is on and the operation type is
     * "submit" or "submiteffect".
     */
    protected boolean isPartSuccessSubmit() {
        boolean partSuccessSubmit = SignCardBatchService.isPartSuccessSubmit();
        if (partSuccessSubmit) {
            String opType = taskProcessVo.getOpType();
            if ("submit".equals(opType)
                    || "submiteffect".equals(opType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通用列表单据分录封装
     *
     * @param isBatchSup 是否批量补卡(签卡)
     * @return 通用列表单据分录实体
     */
    protected List<DynamicObject> genBillDataList(boolean isBatchSup) {
        DynamicObject billDataEntity = taskProcessVo.getBillDataEntity();
        List<AdCheckVo> allAdCheckVoList = taskProcessVo.getAdCheckVoList();
        //根据人档id分组
        Map<Long, List<AdCheckVo>> attFileMap =
                allAdCheckVoList.stream().collect(Collectors.groupingBy(AdCheckVo::getAttFileId));
        List<Object> shardingDetails = taskProcessVo.getShardingDetails();
        Map<Long, List<DynamicObject>> cardMap = taskProcessVo.getCardMap();
        HRBaseServiceHelper serviceHelper =
                SignCardHelperFactory.getHelper(BillApplyTaskFactoryService.getBillListEntityId(taskProcessVo.getTaskCategory()));
        long billId = billDataEntity.getLong("id");
        String billNo = billDataEntity.getString("billno");
        List<DynamicObject> listDys = new ArrayList<>(allAdCheckVoList.size());

        // The current request user is recorded as creator on every row.
        long userId = RequestContext.get().getCurrUserId();
        for (Object detail : shardingDetails) {
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            long attFileBoId = shardingDetail.getAttFileBoId();
            List<AdCheckVo> adCheckVoList = attFileMap.get(attFileBoId);
            if (CollectionUtils.isEmpty(adCheckVoList)) {
                continue;
            }
            for (AdCheckVo adCheckVo : adCheckVoList) {
                DynamicObject listDy = serviceHelper.generateEmptyDynamicObject();
                //单据id
                listDy.set("billid", billId);
                //单据编号
                listDy.set("billno", billNo);
                //组织
                listDy.set("org", billDataEntity.get("org"));
                //是否存在流程
                listDy.set("isexistsworkflow", Boolean.FALSE);
                //是否流程中数据
                listDy.set("isinworkflow", Boolean.FALSE);
                //签卡/补签卡信息
                listDy.set("supsigninfo", adCheckVo.getSupSignInfoId());
                //人员
                listDy.set("attperson", adCheckVo.getPersonId());
                //人档
                listDy.set("attfile", shardingDetail.getAttFileBoId());
                //任职经历版本
                listDy.set("attfilev", adCheckVo.getAttFileVid());
                //考勤卡记录
                List<DynamicObject> cardList = cardMap.get(shardingDetail.getAttFileBoId());
                // The card is picked from the file's card history by the shift belong date. For a
                // file that failed all checks, cardMap holds no history.
                listDy.set("card", SignCardBatchService.getCardHisByDate(cardList, adCheckVo.getShiftBelongDate()));
                //创建者
                listDy.set("creator", userId);
                //是否生效
                listDy.set("isvalid", adCheckVo.isCheckPass());

                // Only batch bills get the pass flag and the reason ID; a null reason leaves
                // "applyreason" unset.
                if (isBatchSup) {
                    //批量补签卡才有申请原因
                    listDy.set("ischeckpass", adCheckVo.isCheckPass());
                    DynamicObject reason = adCheckVo.getReason();
                    if (reason != null) {
                        listDy.set("applyreason", reason.get("id"));
                    }
                }
                listDys.add(listDy);
            }
        }
        return listDys;
    }

    /**
     * Marks every check object as failed with the stopped message and not-run type 4, then runs
     * afterProcess. As a result every file and person counts as not run, each detail gets status
     * NOTRUN, and each entry yields an exception record.
     */
    private void stopTask() {
        List<AdCheckVo> adCheckVoList = taskProcessVo.getAdCheckVoList();
        String errorMsg = SupSignKDString.stopNotRun();
        for (AdCheckVo adCheckVo : adCheckVoList) {
            adCheckVo.setCheckPass(false);
            adCheckVo.setErrorMsg(errorMsg);
            //任务停止的类型
            adCheckVo.setNotRunType(4);
        }
        this.afterProcess();
    }

}
