/*
 * Base for callbacks run when a bill generation task ends, with finishedCallBack left to
 * subclasses. The shared taskLog field is read here but never assigned, so a subclass must set it.
 * getTaskDetailData loads the task details into a field that addAppOperateLog sums, so it has to
 * be called first; otherwise the log reports success:0, fail:0.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetailStatus;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * 单据生成任务结束回调基类：任务日志、任务明细及应用操作日志
 */
public abstract class BillApplyTaskStatusCallBack {

    private static final Log LOG = LogFactory.getLog(BillApplyTaskStatusCallBack.class);

    protected DynamicObject taskLog;

    /**
     * Starts empty, so addAppOperateLog can sum before any load.
     */
    private DynamicObject[] taskDetails = new DynamicObject[0];

    public abstract void finishedCallBack(Long taskId);

    protected DynamicObject getTaskLog(Long taskId) {
        return taskLog;
    }

    @Deprecated
    protected void callBackUpdateTaskLog(String matchStatus, String taskStatus, Long taskId) {
        getTaskLog(taskId);
        // Only the in-memory taskLog changes; taskLog must not be null, and saving it is left to
        // the caller.
        taskLog.set("matchstatus", matchStatus);
        taskLog.set("taskstatus", taskStatus);
    }

    /**
     * 取一条成功（success 为 true）或不成功的任务明细，空表示没有
     */
    public List<DynamicObject> getTaskDetailStatusOneData(long taskId, String detailEntityId, boolean success) {
        QFilter filter = new QFilter("taskid", "=", taskId);
        filter.and("matchstatus", success ? "=" : "!=", BillApplyTaskDetailStatus.SUCCESS.code);
        DynamicObject[] details = new HRBaseServiceHelper(detailEntityId).query("id,matchstatus", filter.toArray());
        // All matching rows are queried but at most the first is returned; an empty list means
        // none.
        return Arrays.asList(details).subList(0, Math.min(1, details.length));
    }

    /**
     * 部分成功提交：参数开启且操作为提交或提交生效
     */
    public boolean isPartSuccessSubmit() {
        String opType = taskLog == null ? null : taskLog.getString("opType");
        // A null task log means no op type, so the answer is false.
        return SignCardBatchService.isPartSuccessSubmit() && ("submit".equals(opType) || "submiteffect".equals(opType));
    }

    /**
     * 加载任务明细，供应用操作日志使用
     */
    public Object getTaskDetailData(Long taskId, String entityId) {
        // entityId is passed as the task category, so "wtpm_supsign" selects the sup-sign detail
        // entity and any other value the sign-card one.
        taskDetails = new HRBaseServiceHelper(BillApplyTaskFactoryService.getTaskDetailEntityId(entityId))
                .query("id,total,success,fail,matchstatus", new QFilter("taskid", "=", taskId).toArray());
        return taskDetails;
    }

    /**
     * 写应用操作日志
     */
    public void addAppOperateLog(String entityId, String opType) {
        int success = Arrays.stream(taskDetails).mapToInt(dy -> dy.getInt("success")).sum();
        int fail = Arrays.stream(taskDetails).mapToInt(dy -> dy.getInt("fail")).sum();
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("bos_operatelog");
        DynamicObject logDy = logHelper.generateEmptyDynamicObject();
        logDy.set("bizobjid", entityId);
        logDy.set("opname", opType);
        logDy.set("billno", taskLog == null ? null : taskLog.getString("billno"));
        // E.g. details with success 4 and 6 and fail 1 give "success:10, fail:1".
        logDy.set("opdescription", "success:" + success + ", fail:" + fail);
        logHelper.saveOne(logDy);
        LOG.info("BillApplyTaskStatusCallBack.addAppOperateLog {} {} success:{} fail:{}", entityId, opType, success, fail);
    }
}
