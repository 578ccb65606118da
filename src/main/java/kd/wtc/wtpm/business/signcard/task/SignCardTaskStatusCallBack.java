/*
 * Finishes a background sign-card task by running the right operation on the sign-card application
 * bill. It reads the task log and picks the operation from the task details' success and failure
 * state. It then runs that operation. If the operation succeeds, it loads the task details and
 * adds an operation log. getTaskLog and callBackUpdateTaskLog share the inherited taskLog field:
 * the first fills it, and the second writes it back to the sign-card task log entity after the
 * parent updates it.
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

/**
 * @Description 签卡-任务结果回调
 **/
public class SignCardTaskStatusCallBack extends BillApplyTaskStatusCallBack {

    private static final Log LOG = LogFactory.getLog(SignCardTaskStatusCallBack.class);

    @Override
    public void finishedCallBack(Long taskId) {
        LOG.info("SignCardFinishedCallBackImpl.finishedCallBacktaskid = {}", taskId);
        DynamicObject taskLog = getTaskLog(taskId);
        // The bill id from the task log is the only bill the operation is run against.
        long billId = taskLog.getLong("billid");
        taskLog.getLong("id");
        taskLog.getString("billno");
        String opType = taskLog.getString("opType");

        //找到任务明细中第一条失败记录, 没有失败记录则全部成功,走原操作opType; 有失败看是否部分成功提交,不是部分成功提交则走save操作, 否则没有成功记录时直接走save操作
        if (!"save".equals(opType)) {
            // A save operation is never reconsidered; for anything else, the query with false
            // returns failed details, and an empty result means every detail succeeded.
            List<DynamicObject> failTaskDetailList = this.getTaskDetailStatusOneData(taskId, "wtpm_signcardtaskdetail", false);
            boolean allSuccess = CollectionUtils.isEmpty(failTaskDetailList);
            if (!allSuccess) {
                if (isPartSuccessSubmit()) {
                    List<DynamicObject> successTaskDetailList = this.getTaskDetailStatusOneData(taskId, "wtpm_signcardtaskdetail", true);
                    if (CollectionUtils.isEmpty(successTaskDetailList)) {
                        // Example: opType "submit" with some failed details and part-success
                        // submit on keeps "submit" if any detail succeeded, and drops to "save"
                        // only when none did; with part-success submit off, any failure gives
                        // "save".
                        opType = "save";
                    }
                } else {
                    opType = "save";
                }
            }
        }

        // The resolved opType is passed with the task id and app id, so the operation knows which
        // task and which op key triggered it.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "wtpm");
        operateOption.setVariableValue("taskId", String.valueOf(taskId));
        operateOption.setVariableValue("opType", opType);
        OperationResult operationResult = OperationServiceHelper
            .executeOperate(opType, "wtpm_signcardapply", new Object[]{billId}, operateOption);

        LOG.info("SignCardFinishedCallBackImpl.finishedCallBack.operationResult={}", operationResult);

        // A null or failed result skips both the detail loading and the operation log.
        if (operationResult != null && operationResult.isSuccess()) {
            final String signCardEntityId = "wtpm_signcard";
            // Task details are loaded for the sign-card entity before the operation log is added
            // for the same entity and the resolved opType.
            this.getTaskDetailData(taskId, signCardEntityId);
            this.addAppOperateLog(signCardEntityId, opType);
        }

    }


    @Override
    protected DynamicObject getTaskLog(Long taskId){
        // The parent lookup may already fill the shared taskLog field; only when it is still null
        // is it read from the sign-card task log entity.
        super.getTaskLog(taskId);
        if (taskLog == null) {
            taskLog = BillApplyTaskHelper.getTaskLog(taskId, "wtpm_signcardtasklog");
        }
        return taskLog;
    }


    @Override
    @Deprecated
    protected void callBackUpdateTaskLog(String matchStatus, String taskStatus, Long taskId) {
        // After the parent sets the statuses, the shared taskLog object is written back to the
        // sign-card task log entity.
        super.callBackUpdateTaskLog(matchStatus, taskStatus, taskId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("wtpm_signcardtasklog");
        baseServiceHelper.updateOne(taskLog);
    }

    public void onShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId) {
        // Sharding errors are passed to the shared task service, tagged with the sign-card task
        // category.
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(bizTaskId, bizSubTaskId,
                TaskCategoryEnum.WTPM_SIGNCARD.getCode());
    }
}
