// Stand-in for the attendance base library's business-trip/outing bill with its valid time entries.
package kd.wtc.wtbs.common.model.bill.tp;

import java.util.ArrayList;
import java.util.List;

public class TpBillWithTimeVo {

    private List<TpBillEntryEntityValidVo> entryEntities = new ArrayList<>();

    public List<TpBillEntryEntityValidVo> getEntryEntities() {
        return entryEntities;
    }

    public void setEntryEntities(List<TpBillEntryEntityValidVo> entryEntities) {
        this.entryEntities = entryEntities;
    }
}
