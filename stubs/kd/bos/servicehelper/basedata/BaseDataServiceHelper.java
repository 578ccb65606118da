// Stand-in for the platform's base-data helper (kd.bos): the base-data rows an organisation may use.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** Rows with no create/use org, or whose createorg/useorg/org is the given one: as an "id in" filter. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        List<Object> ids;
        synchronized (MemoryStore.class) {
            ids = MemoryStore.rows(entityName).stream().filter(r -> allowed(r, orgId))
                    .map(DynamicObject::getPkValue).collect(Collectors.toList());
        }
        return new QFilter("id", "in", ids);
    }

    private static boolean allowed(DynamicObject row, long orgId) {
        boolean scoped = false;
        for (String field : new String[]{"createorg", "useorg", "org"}) {
            long org = row.getLong(field);
            if (org == orgId && org != 0L) {
                return true;
            }
            scoped |= org != 0L;
        }
        return !scoped;
    }
}
