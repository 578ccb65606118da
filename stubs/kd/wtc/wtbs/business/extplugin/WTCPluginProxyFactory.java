// Stand-in for the base library's extension plug-in factory: plug-ins registered per extension point, in memory.
package kd.wtc.wtbs.business.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WTCPluginProxyFactory {

    private static final Map<String, List<Object>> PLUGINS = new HashMap<>();

    /** Never null: with no plug-in registered for extPointName the proxy has none. */
    public static <T> WTCPluginProxy<T> create(Object context, Class<T> pluginType, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        synchronized (PLUGINS) {
            for (Object plugin : PLUGINS.getOrDefault(extPointName, new ArrayList<>())) {
                plugins.add(pluginType.cast(plugin));
            }
        }
        return new WTCPluginProxy<>(plugins);
    }

    /** Registers a plug-in for an extension point (the plug-in interface's full name). */
    public static void register(String extPointName, Object plugin) {
        synchronized (PLUGINS) {
            PLUGINS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
        }
    }

    public static void clear() {
        synchronized (PLUGINS) {
            PLUGINS.clear();
        }
    }
}
