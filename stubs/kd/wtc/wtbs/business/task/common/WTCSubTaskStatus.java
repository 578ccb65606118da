// Stand-in for the base library's sub-task status enum; the code is stored in the sub-task row's "status".
package kd.wtc.wtbs.business.task.common;

public enum WTCSubTaskStatus {
    WAITING, RUNNING, COMPLETED, FAILED, TERMINATED;

    public String getCode() {
        return name();
    }
}
