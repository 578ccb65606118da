// Stand-in for the platform's code-rule helper (kd.bos): numbers built from the entity and the rows it holds.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> LAST = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Prefix from the entity number ("wtpm_matchresult" -> "MATCHRESULT") and the next sequence, 6 digits. */
    public static synchronized String getNumber(String entityName, DynamicObject obj, String orgId) {
        int next = Math.max(MemoryStore.rows(entityName).size(), LAST.getOrDefault(entityName, 0)) + 1;
        LAST.put(entityName, next);
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return prefix + String.format("%06d", next);
    }
}
