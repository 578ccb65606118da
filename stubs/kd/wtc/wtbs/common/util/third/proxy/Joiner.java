// Stand-in for the attendance base library's bundled string joiner (Guava-like).
package kd.wtc.wtbs.common.util.third.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Joiner {

    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    public static Joiner on(char separator) {
        return new Joiner(String.valueOf(separator));
    }

    public String join(Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    public String join(Object first, Object second, Object... rest) {
        List<Object> parts = new ArrayList<>(Arrays.asList(first, second));
        parts.addAll(Arrays.asList(rest));
        return join(parts);
    }
}
