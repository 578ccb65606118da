// Stand-in for the attendance base library's take-card rule codes (stakecardrule/etakecardrule).
package kd.wtc.wtbs.common.enums.signcard;

public enum TaskCardModeEnum {

    EARLIEST("1"),
    LATEST("2"),
    FORWARD("3"),
    BACKWARD("4"),
    NEAREST("5");

    private final String code;

    TaskCardModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
