// Stand-in for the platform's organisation service (kd.bos): org ids of a view from "bos_org" rows (a row with no view is in every view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        synchronized (MemoryStore.class) {
            for (DynamicObject row : MemoryStore.rows("bos_org")) {
                long view = row.getLong("view");
                boolean enabled = !row.hasPath("enable") || row.getBoolean("enable");
                if ((view == 0L || view == viewId) && (includeDisabled || enabled)) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }
}
