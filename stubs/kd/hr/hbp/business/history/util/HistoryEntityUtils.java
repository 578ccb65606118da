// Stand-in for the platform's history-entity helper (kd.hr.hbp): ids of reference fields.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HistoryEntityUtils {
    private HistoryEntityUtils() {
    }

    /** The id of the referenced object (a nested row or a bare id), 0 when empty. */
    public static long getDynamicObjectFieldId(DynamicObject obj, String refProp) {
        return obj == null ? 0L : DynamicObject.toLong(obj.get(refProp));
    }
}
