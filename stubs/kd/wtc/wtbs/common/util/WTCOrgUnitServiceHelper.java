// Stand-in for the attendance base library's org helper: the HR root org is the stored org (bos_org) without a parent.
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class WTCOrgUnitServiceHelper {

    private static final String ORG_ENTITY = "bos_org";

    /** The smallest id among the orgs without a parent; 0 when the store holds no org. */
    public static long getHRDefaultRootOrgId() {
        long rootId = 0L;
        for (DynamicObject org : MemoryStore.rows(ORG_ENTITY)) {
            long id = org.getLong("id");
            if (org.get("parent") == null && (rootId == 0L || id < rootId)) {
                rootId = id;
            }
        }
        return rootId;
    }
}
