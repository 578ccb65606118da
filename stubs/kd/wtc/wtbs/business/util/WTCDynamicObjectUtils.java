// Stand-in for the attendance base library's dynamic-object helper: reads the id of a referenced base-data object.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /**
     * The id of the reference held in the field: a nested object's id, a bare id, or 0 when empty.
     */
    public static long getBaseDataId(DynamicObject dy, String baseDataField) {
        if (dy == null) {
            return 0L;
        }
        Object value = dy.get(baseDataField);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }
}
