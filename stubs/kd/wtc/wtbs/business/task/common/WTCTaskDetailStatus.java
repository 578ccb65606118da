// Stand-in for the base library's task-detail status enum; the code is stored in the detail row's "matchstatus".
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskDetailStatus {
    NOTRUN("NOTRUN"), SUCCESS("SUCCESS"), FAIL("FAIL");

    public final String code;

    WTCTaskDetailStatus(String code) {
        this.code = code;
    }
}
