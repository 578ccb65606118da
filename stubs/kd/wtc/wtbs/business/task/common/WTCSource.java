// Stand-in for the base library's task source enum: how a distributed task was started.
package kd.wtc.wtbs.business.task.common;

public enum WTCSource {
    MANUAL("MANUAL"), SCHEDULE("SCHEDULE"), BATCH_AD("BATCH_AD");

    public final String code;

    WTCSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
