// Stand-in for the attendance base library's bundled map helpers.
package kd.wtc.wtbs.common.util.third.util;

import java.util.Map;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
