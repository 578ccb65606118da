// Stand-in for the attendance base library's kinds of unified bill query.
package kd.wtc.wtbs.common.bill;

public enum BillQueryEnum {

    /** Supplementary sign-card bills. */
    AD
}
