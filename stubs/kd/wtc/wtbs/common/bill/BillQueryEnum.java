// Stand-in for the attendance base library's kinds of unified bill query and the bill entity each reads.
package kd.wtc.wtbs.common.bill;

public enum BillQueryEnum {

    /** Supplementary sign-card bills. */
    AD("wtpm_supsignpc");

    private final String entityNumber;

    BillQueryEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
