// Stand-in for the platform's HR map helper (kd.hr.hbp): null-safe emptiness checks.
package kd.hr.hbp.common.util;

import java.util.Map;

public final class HRMapUtils {
    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
