// Stand-in for the attendance base library's string helpers (joins, emptiness).
package kd.wtc.wtbs.common.util;

public class WTCStringUtils {

    public static String joinOnComma(String... parts) {
        return String.join(",", parts);
    }

    public static String joinStr(String... parts) {
        return String.join("", parts);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
