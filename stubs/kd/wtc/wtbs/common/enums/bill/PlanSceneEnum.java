// Stand-in for the attendance base library's plan scenes of the rule engine.
package kd.wtc.wtbs.common.enums.bill;

public enum PlanSceneEnum {

    AD
}
