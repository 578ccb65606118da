package kd.wtc.wtpm.enums;

/**
 * Time scopes of supplementary sign counts and windows; the code is stored in countsco,
 * enticountsco and timescope.
 */
public enum TimeRangeEnum {

    /** The attendance period. */
    PERIOD("PERIOD"),
    /** A custom number of days before the current date. */
    CUSTOM("CUSTOM"),
    /** The natural month. */
    MONTH("MONTH");

    private final String code;

    TimeRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TimeRangeEnum of(String code) {
        for (TimeRangeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
