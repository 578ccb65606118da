// Stand-in for the attendance base library's business-trip/outing bill with its valid time entries.
package kd.wtc.wtbs.common.model.bill.tp;

import java.util.ArrayList;
import java.util.List;

public class TpBillWithTimeVo {

    private Long billId;
    private Long attFileBoId;
    private List<TpBillEntryEntityValidVo> entryEntities = new ArrayList<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public List<TpBillEntryEntityValidVo> getEntryEntities() {
        return entryEntities;
    }

    public void setEntryEntities(List<TpBillEntryEntityValidVo> entryEntities) {
        this.entryEntities = entryEntities;
    }
}
