// Stand-in for the platform's main-task executor of distributed tasks: what the scheduler and message queue do,
// run in the same JVM, synchronously: each shard through the category's sub-task class, then the status call-back.
package kd.wtc.wtbs.business.task.base;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;

public class WTCMainTaskExecutor extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(WTCMainTaskExecutor.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        long taskId = (Long) params.get("taskId");
        String category = (String) params.get("category");
        String subTaskClass = WTCDistributeTaskHelper.getCategoryConfig(category, "subTask");
        if (subTaskClass == null) {
            throw new IllegalArgumentException("no sub-task class registered for task category " + category);
        }
        Object callBack = newInstance(WTCDistributeTaskHelper.getCategoryConfig(category, "callBack"));
        for (WTCTaskDispatchRequest subTask : (List<WTCTaskDispatchRequest>) params.get("subTasks")) {
            WTCTaskParam taskParam = subTask.getTaskParam();
            try {
                ((WTCShardingAbleTask) newInstance(subTaskClass)).runSubTask(requestContext, taskParam);
            } catch (Exception e) {
                LOG.error("sub-task " + taskParam.getTaskId() + " of task " + taskId + " failed", e);
                WTCTaskServiceHelper.updateSubTaskStatus(taskParam.getTaskId(), WTCSubTaskStatus.FAILED, String.valueOf(e.getMessage()));
                shardingError(callBack, category, taskId, taskParam.getTaskId());
            }
        }
        finishMainTask(category, taskId);
        if (callBack != null) {
            try {
                callBack.getClass().getMethod("finishedCallBack", Long.class).invoke(callBack, taskId);
            } catch (Exception e) {
                LOG.error("status call-back of task " + taskId + " failed", e);
            }
        }
    }

    private static void shardingError(Object callBack, String category, long taskId, long subTaskId) {
        if (callBack != null) {
            try {
                callBack.getClass().getMethod("onShardingTaskBeJudgedError", long.class, long.class).invoke(callBack, taskId, subTaskId);
                return;
            } catch (NoSuchMethodException e) {
                // this call-back leaves sharding errors to the framework
            } catch (ReflectiveOperationException e) {
                LOG.error("sharding error call-back of task " + taskId + " failed", e);
            }
        }
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(taskId, subTaskId, category);
    }

    /** The task's matchstatus: FAILED if a shard failed, else TERMINATED if one was stopped, else COMPLETED. */
    private static void finishMainTask(String category, long taskId) {
        String status = WTCSubTaskStatus.COMPLETED.getCode();
        for (DynamicObject subTask : MemoryStore.rows(WTCDistributeTaskHelper.SUB_TASK_ENTITY)) {
            String subStatus = subTask.getString("status");
            if (subTask.getLong("taskid") == taskId && !WTCSubTaskStatus.COMPLETED.getCode().equals(subStatus)
                    && !WTCSubTaskStatus.FAILED.getCode().equals(status)) {
                status = WTCSubTaskStatus.FAILED.getCode().equals(subStatus) ? subStatus : WTCSubTaskStatus.TERMINATED.getCode();
            }
        }
        DynamicObject task = WTCDistributeTaskHelper.getMainTask(category, taskId);
        if (task != null) {
            task.set("matchstatus", status);
            task.set("progress", 100);
            MemoryStore.save(WTCDistributeTaskHelper.getTaskEntity(category), task);
        }
    }

    private static Object newInstance(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
