// Stand-in for the base library's task category enum (bill-apply categories).
package kd.wtc.wtbs.business.task.enums;

public enum TaskCategoryEnum {
    WTPM_SIGNCARD("wtpm_signcard"), WTPM_SUPSIGN("wtpm_supsign");

    private final String code;

    TaskCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
