// Stand-in for the base library's bill-apply task detail: a task detail with card counts and a bill-apply status.
package kd.wtc.wtbs.business.caltask.common.billapply;

import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;

public class BillApplyTaskDetail extends WTCCalTaskDetailEntity {
    private int total;
    private int success;
    private int fail;
    private BillApplyTaskDetailStatus status;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public BillApplyTaskDetailStatus getStatus() {
        return status;
    }

    public void setStatus(BillApplyTaskDetailStatus status) {
        this.status = status;
    }
}
