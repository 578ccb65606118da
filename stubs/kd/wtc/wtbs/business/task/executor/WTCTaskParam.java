// Stand-in for the base library's sub-task parameter: what one shard's sub-task class receives.
package kd.wtc.wtbs.business.task.executor;

import java.util.List;
import java.util.Map;

public class WTCTaskParam {
    private final String taskCategory;
    private final String taskSource;
    private final Long mainTaskId;
    private final Long taskId;
    private final Map<String, Object> params;
    private final List<Object> taskShardingDetails;

    public WTCTaskParam(String taskCategory, String taskSource, Long mainTaskId, Long taskId,
                        Map<String, Object> params, List<Object> taskShardingDetails) {
        this.taskCategory = taskCategory;
        this.taskSource = taskSource;
        this.mainTaskId = mainTaskId;
        this.taskId = taskId;
        this.params = params;
        this.taskShardingDetails = taskShardingDetails;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public String getTaskSource() {
        return taskSource;
    }

    public Long getMainTaskId() {
        return mainTaskId;
    }

    /** The sub-task id. */
    public Long getTaskId() {
        return taskId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /** A request parameter; startDate and endDate are text in "yyyy-MM-dd HH:mm:ss" form. */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        return (T) params.get(key);
    }

    /** The shard's files, each a WTCTaskCalShardingDetail. */
    public List<Object> getTaskShardingDetails() {
        return taskShardingDetails;
    }
}
