// Stand-in for the attendance base library's application parameters: a key/value map with typed reads.
package kd.wtc.wtbs.common.param;

import java.util.HashMap;
import java.util.Map;

public class WTCParam {

    private final Map<String, Object> params;

    public WTCParam(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    /** The value as a Boolean ("true"/"1" strings count as true); the default when the key is absent. */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
