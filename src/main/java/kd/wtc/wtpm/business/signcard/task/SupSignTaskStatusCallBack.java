/*
 * Finishes a background supplementary-sign task by picking, releasing and running the operation on
 * the supplementary-sign batch bill. getTargetOpType turns the op key stored in the task log into
 * the operation to run, based on which task details failed or succeeded. The mutex for the bill is
 * released under that key before the operation runs. A successful result leads to task details
 * being loaded and an operation log being added. getTaskLog and callBackUpdateTaskLog share the
 * inherited taskLog field, falling back to and writing to the supplementary-sign task log entity.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;

/**
 * @Description 补签-任务结果回调
 **/
public class SupSignTaskStatusCallBack extends BillApplyTaskStatusCallBack{

    private static final Log LOG = LogFactory.getLog(SupSignTaskStatusCallBack.class);

    @Override
    public void finishedCallBack(Long taskId) {

        LOG.info("SupSignFinishedCallBackImpl.finishedCallBacktaskid = {}", taskId);

        DynamicObject taskLog = this.getTaskLog(taskId);

        // Every later step targets this one bill id from the task log.
        long billId = taskLog.getLong("billid");//单据id
        taskLog.getLong("id");//任务日志id
        taskLog.getString("billno");//单据编号
        String opType = taskLog.getString("opType");//提交操作标识

        // The resolved key serves both as the mutex key released next, together with the bill id,
        // and as the operation to run, so both always use the same value.
        String targetOpType = getTargetOpType(opType, taskId);
        //通知互斥锁 释放
        WTCMutexHelper.release("wtpm_supsignbatch", targetOpType, String.valueOf(billId));
        OperateOption operateOption = OperateOption.create();
        // This operation runs under app id wtam, with the task id and resolved op key.
        operateOption.setVariableValue("currbizappid", "wtam");
        operateOption.setVariableValue("taskId", String.valueOf(taskId));
        operateOption.setVariableValue("opType", targetOpType);

        OperationResult operationResult = OperationServiceHelper
                .executeOperate(targetOpType, "wtpm_supsignbatch", new Object[]{billId}, operateOption);
        LOG.info("SupSignFinishedCallBackImpl.finishedCallBack.operationResult={}", operationResult);

        // Only a non-null successful result leads to detail loading and logging.
        if (operationResult != null && operationResult.isSuccess()) {
            final String supSignEntityId = "wtpm_supsign";
            this.getTaskDetailData(taskId, supSignEntityId);
            // The log records the operation that ran.
            this.addAppOperateLog(supSignEntityId, targetOpType);
        }

    }

    /**
     * Example: "save" comes back unchanged without any query; "submit" stays "submit" when no
     * detail failed, or when part-success submit is on and at least one detail succeeded; it
     * becomes "save" when part-success submit is off, or when no detail succeeded.
     */
    private String getTargetOpType(String opType, long taskId) {
        //找到任务明细中第一条失败记录, 没有失败记录则全部成功,走原操作opType; 有失败看是否部分成功提交,不是部分成功提交则走save操作, 否则没有成功记录时直接走save操作
        if (!"save".equals(opType)) {
            List<DynamicObject> failTaskDetailList = this.getTaskDetailStatusOneData(taskId, "wtpm_supsigntaskdetail", false);
            boolean allSuccess = CollectionUtils.isEmpty(failTaskDetailList);
            if (!allSuccess) {
                boolean isPartSuccessSubmit = this.isPartSuccessSubmit();
                if (isPartSuccessSubmit) {
                    List<DynamicObject> successTaskDetailList = this.getTaskDetailStatusOneData(taskId, "wtpm_supsigntaskdetail", true);
                    if (CollectionUtils.isEmpty(successTaskDetailList)) {
                        opType = "save";
                    }
                } else {
                    opType = "save";
                }
            }
        }
        return opType;
    }

    @Override
    protected DynamicObject getTaskLog(Long taskId) {
        // The parent lookup may fill the shared taskLog; only when it stays null is it read from
        // the supplementary-sign task log entity.
        super.getTaskLog(taskId);
        if (taskLog == null) {
            taskLog = BillApplyTaskHelper.getTaskLog(taskId, "wtpm_supsigntasklog");
        }
        return taskLog;
    }

    @Override
    @Deprecated
    protected void callBackUpdateTaskLog(String matchStatus, String taskStatus, Long taskId){
        // After the parent updates the shared taskLog, that same object is saved to the
        // supplementary-sign task log entity.
        super.callBackUpdateTaskLog(matchStatus, taskStatus, taskId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("wtpm_supsigntasklog");
        baseServiceHelper.updateOne(taskLog);
    }

    public void onShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId) {
        // Sharding errors are forwarded to the shared task service with the supplementary-sign
        // task category.
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(bizTaskId, bizSubTaskId,
                TaskCategoryEnum.WTPM_SUPSIGN.getCode());
    }


}
