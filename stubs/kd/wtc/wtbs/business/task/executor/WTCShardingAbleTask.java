// Stand-in for the base library's sharded task: the base of the sub-task classes that run one shard of a
// distributed task; runSubTask is the platform's side (called by WTCMainTaskExecutor).
package kd.wtc.wtbs.business.task.executor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

public abstract class WTCShardingAbleTask {

    protected abstract void execute(RequestContext requestContext, WTCTaskParam taskParam);

    /** Called instead of execute when the sub-task was stopped before it ran; false skips execute. */
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        subTaskTerminated(taskParam, WTCSubTaskStatus.TERMINATED);
        return false;
    }

    protected void subTaskTerminated(WTCTaskParam taskParam, WTCSubTaskStatus status) {
        WTCTaskServiceHelper.updateSubTaskStatus(taskParam.getTaskId(), status, null);
    }

    /** Runs the shard, unless it was stopped before it started; exceptions go to the caller. */
    public void runSubTask(RequestContext requestContext, WTCTaskParam taskParam) {
        Long subTaskId = taskParam.getTaskId();
        if (WTCShardingTaskHelper.isStop(subTaskId) && !onSubTaskTerminatedBeforeExecute(taskParam)) {
            return;
        }
        WTCTaskServiceHelper.updateSubTaskStatus(subTaskId, WTCSubTaskStatus.RUNNING, null);
        execute(requestContext, taskParam);
        DynamicObject subTask = WTCTaskServiceHelper.getSubTask(subTaskId);
        // a status set while running (failed, terminated) is kept
        if (subTask != null && WTCSubTaskStatus.RUNNING.getCode().equals(subTask.getString("status"))) {
            boolean stop = WTCShardingTaskHelper.isStop(subTaskId);
            if (!stop) {
                WTCShardingTaskHelper.reportProgress(subTaskId, 100);
            }
            WTCTaskServiceHelper.updateSubTaskStatus(subTaskId, stop ? WTCSubTaskStatus.TERMINATED : WTCSubTaskStatus.COMPLETED, null);
        }
    }

    public static class WTCShardingTaskHelper {

        /** True when the sub-task has been flagged as stopped (WTCDistributeTaskHelper.stopTask). */
        public static boolean isStop(Long subTaskId) {
            DynamicObject subTask = WTCTaskServiceHelper.getSubTask(subTaskId);
            return subTask != null && subTask.getBoolean("stop");
        }

        /** Progress of the sub-task, 0–100. */
        public static void reportProgress(Long subTaskId, int percent) {
            DynamicObject subTask = WTCTaskServiceHelper.getSubTask(subTaskId);
            if (subTask != null) {
                subTask.set("progress", percent);
                MemoryStore.save(WTCDistributeTaskHelper.SUB_TASK_ENTITY, subTask);
            }
        }
    }
}
