// Stand-in for the attendance base library's attendance-file plans and their (history) entities.
package kd.wtc.wtbs.common.enums;

public enum AttFilePlanEnum {

    /** Supplementary sign plan: versioned rows with boid, ruletype ("1" fixed rule) and rule. */
    AD("wtp_adplan");

    private final String entityNumber;

    AttFilePlanEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
