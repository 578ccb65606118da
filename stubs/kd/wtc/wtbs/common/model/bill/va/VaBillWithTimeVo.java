// Stand-in for the attendance base library's leave bill with its valid time entries.
package kd.wtc.wtbs.common.model.bill.va;

import java.util.ArrayList;
import java.util.List;

public class VaBillWithTimeVo {

    private List<VaBillEntryEntityValidVo> entryEntities = new ArrayList<>();

    public List<VaBillEntryEntityValidVo> getEntryEntities() {
        return entryEntities;
    }

    public void setEntryEntities(List<VaBillEntryEntityValidVo> entryEntities) {
        this.entryEntities = entryEntities;
    }
}
