// Stand-in for the base library's sub-task dispatch request: the message that carries one shard to its sub-task class.
package kd.wtc.wtbs.business.task.dispatch;

import kd.wtc.wtbs.business.task.executor.WTCTaskParam;

public class WTCTaskDispatchRequest {
    private final WTCTaskParam taskParam;

    public WTCTaskDispatchRequest(WTCTaskParam taskParam) {
        this.taskParam = taskParam;
    }

    public WTCTaskParam getTaskParam() {
        return taskParam;
    }
}
