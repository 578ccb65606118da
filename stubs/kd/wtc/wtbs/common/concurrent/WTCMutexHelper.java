// Stand-in for the attendance base library's data mutex: in-memory locks per entity, operation key and id, mirrored as bos_datalock rows.
package kd.wtc.wtbs.common.concurrent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class WTCMutexHelper {

    private static final String DATA_LOCK_ENTITY = "bos_datalock";
    /** Lock key to the id of the user holding it. */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    /** Takes the lock for the current user; false when another user holds it. */
    public static synchronized boolean require(String entityId, String operateKey, String pkId) {
        long userId = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(key(entityId, operateKey, pkId), userId);
        if (holder != null) {
            return holder == userId;
        }
        DynamicObject lock = new DynamicObject(DATA_LOCK_ENTITY);
        lock.set("entitykey", entityId);
        lock.set("operationkey", operateKey);
        lock.set("objectid", pkId);
        lock.set("user", userId);
        MemoryStore.save(DATA_LOCK_ENTITY, lock);
        return true;
    }

    /** Releases the lock whoever holds it; false when there was none. */
    public static synchronized boolean release(String entityId, String operateKey, String pkId) {
        boolean held = LOCKS.remove(key(entityId, operateKey, pkId)) != null;
        boolean stored = MemoryStore.rows(DATA_LOCK_ENTITY).removeIf(row -> Objects.equals(entityId, row.getString("entitykey"))
                && Objects.equals(operateKey, row.getString("operationkey")) && Objects.equals(pkId, row.getString("objectid")));
        return held || stored;
    }

    private static String key(String entityId, String operateKey, String pkId) {
        return entityId + "|" + operateKey + "|" + pkId;
    }
}
