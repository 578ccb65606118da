// Stand-in for the platform's HR dynamic-object helper (kd.hr.hbp): field copy between objects.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** Copies every field (entries and references as copies) except the listed ones ("x" also excludes "x_id"). */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> excludedProps) {
        source.getValues().forEach((k, v) -> {
            if (excludedProps == null || !excludedProps.contains(k) && !excludedProps.contains(k + "_id")) {
                target.set(k, DynamicObject.copyValue(v));
            }
        });
    }
}
