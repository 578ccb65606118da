// Stand-in for the attendance base library's leave bill entry with its valid time intervals.
package kd.wtc.wtbs.common.model.bill.va;

import java.util.ArrayList;
import java.util.List;

public class VaBillEntryEntityValidVo {

    private List<VaEntryValidTimeVo> vaEntryValidTimeVoList = new ArrayList<>();

    public List<VaEntryValidTimeVo> getVaEntryValidTimeVoList() {
        return vaEntryValidTimeVoList;
    }

    public void setVaEntryValidTimeVoList(List<VaEntryValidTimeVo> vaEntryValidTimeVoList) {
        this.vaEntryValidTimeVoList = vaEntryValidTimeVoList;
    }
}
