/*
 * Holds the task and subtask ids of one run, its source, whether it runs distributed, and its
 * start time; the caller sets every value and nothing is derived here.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;

/**
 * Identity of one run of a sharded task.
 */
public class TaskVo {

    private Long taskId;
    private Long subTaskId;
    private String source;
    /**
     * Primitive, so it reads false until set, whereas the boxed ids read null.
     */
    private boolean distributed;
    private Date startTime;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
