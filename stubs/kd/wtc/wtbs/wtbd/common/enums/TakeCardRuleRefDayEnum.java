// Stand-in for the attendance base data's reference-day codes of take-card rules and shift times.
package kd.wtc.wtbs.wtbd.common.enums;

public enum TakeCardRuleRefDayEnum {

    PREVIOUS_DAY("-1", -1),
    CURRENT_DAY("0", 0),
    NEXT_DAY("1", 1);

    public final String refDay;
    /** Days to add to the reference date. */
    public final int dayOffset;

    TakeCardRuleRefDayEnum(String refDay, int dayOffset) {
        this.refDay = refDay;
        this.dayOffset = dayOffset;
    }

    /** The day offset of a refDay code; an empty or unknown code counts as the current day. */
    public static int dayOffsetOf(String refDay) {
        for (TakeCardRuleRefDayEnum value : values()) {
            if (value.refDay.equals(refDay)) {
                return value.dayOffset;
            }
        }
        return 0;
    }
}
