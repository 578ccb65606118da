// Stand-in for the attendance base library's supplement modes of a rule's entry/exit date setting.
package kd.wtc.wtbs.common.enums.signcard;

public enum SupplementModeEnum {

    NONE("0"),
    START("1"),
    END("2"),
    ONCE("3");

    private final String code;

    SupplementModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
