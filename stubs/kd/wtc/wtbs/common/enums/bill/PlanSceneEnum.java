// Stand-in for the attendance base library's plan scenes of the rule engine.
package kd.wtc.wtbs.common.enums.bill;

public enum PlanSceneEnum {

    AD("AD");

    private final String code;

    PlanSceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
