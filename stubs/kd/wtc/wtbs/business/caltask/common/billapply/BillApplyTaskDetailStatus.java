// Stand-in for the base library's bill-apply task-detail status; codes equal the stored "matchstatus" values.
package kd.wtc.wtbs.business.caltask.common.billapply;

public enum BillApplyTaskDetailStatus {
    SUCCESS("SUCCESS"), NOTRUN("NOTRUN"), FAIL("FAIL");

    public final String code;

    BillApplyTaskDetailStatus(String code) {
        this.code = code;
    }
}
