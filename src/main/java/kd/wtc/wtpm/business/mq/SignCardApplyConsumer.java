/*
 * A sharded task for card-replacement applications. Execution and early-termination handling are
 * both handed to the BillApplyTaskDistributeService singleton.
 */
package kd.wtc.wtpm.business.mq;

import kd.bos.context.RequestContext;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskDistributeService;

/**
 * @Class SignCardApplyConsumer
 * @Description 补卡申请分片任务，交由单据申请任务分发服务处理
 */
public class SignCardApplyConsumer extends WTCShardingAbleTask {
    @Override
    protected void execute(RequestContext requestContext, WTCTaskParam taskParams) {
        BillApplyTaskDistributeService.getInstance().distribute(taskParams);
    }

    @Override
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        // Marks the subtask TERMINATED first, then asks the distribute service to record detail
        // information for it.
        subTaskTerminated(taskParam, WTCSubTaskStatus.TERMINATED);
        BillApplyTaskDistributeService.getInstance().taskDetailExInfo(taskParam);
        return false;
    }
}
