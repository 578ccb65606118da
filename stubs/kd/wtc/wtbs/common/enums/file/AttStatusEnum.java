// Stand-in for the attendance base library's attendance status codes of a file (atttag.attendstatus).
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {

    ATT_NORMAL("1"),
    ATT_STOP("2");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
