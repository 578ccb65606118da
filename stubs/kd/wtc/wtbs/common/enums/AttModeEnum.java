// Stand-in for the attendance base library's attendance mode codes held by the file's MODE schedule.
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {

    NO_CARD("0"),
    ONES_CARD("1"),
    MANY_CARD("2");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
