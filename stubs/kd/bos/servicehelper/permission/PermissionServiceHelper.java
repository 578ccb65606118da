// Stand-in for the platform's permission service (kd.bos): a user's permitted orgs from "perm_userorg" rows {user, org, allorg}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        synchronized (MemoryStore.class) {
            for (DynamicObject row : MemoryStore.rows("perm_userorg")) {
                if (row.getLong("user") == userId) {
                    all |= row.getBoolean("allorg");
                    if (row.getLong("org") != 0L) {
                        orgs.add(row.getLong("org"));
                    }
                }
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
