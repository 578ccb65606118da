// Stand-in for the attendance base library's business-trip/outing bill entry with its valid time intervals.
package kd.wtc.wtbs.common.model.bill.tp;

import java.util.ArrayList;
import java.util.List;

public class TpBillEntryEntityValidVo {

    private List<TpEntryValidTimeVo> vaEntryValidTimeVoList = new ArrayList<>();

    public List<TpEntryValidTimeVo> getVaEntryValidTimeVoList() {
        return vaEntryValidTimeVoList;
    }

    public void setVaEntryValidTimeVoList(List<TpEntryValidTimeVo> vaEntryValidTimeVoList) {
        this.vaEntryValidTimeVoList = vaEntryValidTimeVoList;
    }
}
