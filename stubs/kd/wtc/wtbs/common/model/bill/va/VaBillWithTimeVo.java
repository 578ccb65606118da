// Stand-in for the attendance base library's leave bill with its valid time entries.
package kd.wtc.wtbs.common.model.bill.va;

import java.util.ArrayList;
import java.util.List;

public class VaBillWithTimeVo {

    private Long billId;
    private Long attFileBoId;
    private List<VaBillEntryEntityValidVo> entryEntities = new ArrayList<>();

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

    public List<VaBillEntryEntityValidVo> getEntryEntities() {
        return entryEntities;
    }

    public void setEntryEntities(List<VaBillEntryEntityValidVo> entryEntities) {
        this.entryEntities = entryEntities;
    }
}
