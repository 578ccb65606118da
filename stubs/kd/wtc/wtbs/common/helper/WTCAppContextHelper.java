// Stand-in for the attendance base library's application-context helper: the parameters are the JVM system properties.
package kd.wtc.wtbs.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.wtc.wtbs.common.param.WTCParam;

public class WTCAppContextHelper {

    /** Never null; project settings are given as system properties (-Dkey=value). */
    public static WTCParam getWTCParamWithProjectCompat() {
        Map<String, Object> params = new HashMap<>();
        System.getProperties().forEach((key, value) -> params.put(String.valueOf(key), value));
        return new WTCParam(params);
    }
}
