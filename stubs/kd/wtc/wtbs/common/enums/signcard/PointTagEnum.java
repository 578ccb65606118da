// Stand-in for the attendance base library's point tags of a card: which day's shift it belongs to, matched or set by hand.
package kd.wtc.wtbs.common.enums.signcard;

public enum PointTagEnum {

    CURRENT("0"),
    PREVIOUS("1"),
    NEXT("2"),
    MANUAL_CURRENT("3"),
    MANUAL_PREVIOUS("4"),
    MANUAL_NEXT("5");

    private final String code;

    PointTagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
