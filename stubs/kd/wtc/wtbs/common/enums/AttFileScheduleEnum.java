// Stand-in for the attendance base library's attendance-file schedules: the entity of each schedule and the property holding its value.
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleEnum {

    /** Attendance mode: the value is an AttModeEnum code. */
    MODE("wtp_attfilemode", "attmode"),
    /** Card number: the value is the card number string. */
    CARD("wtp_attfilecard", "card"),
    /** Time zone: a reference to inte_timezone (id, timedif in hours). */
    TZ("wtp_attfiletz", "tz"),
    /** Supplementary sign plan: a reference to the plan (AttFilePlanEnum.AD), with startdate/enddate. */
    AD("wtp_attfilead", "ad");

    private final String entityNumber;
    private final String key;

    AttFileScheduleEnum(String entityNumber, String key) {
        this.entityNumber = entityNumber;
        this.key = key;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getKey() {
        return key;
    }
}
