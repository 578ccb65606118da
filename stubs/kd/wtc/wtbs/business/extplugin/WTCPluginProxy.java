// Stand-in for the base library's extension plug-in proxy: calls each plug-in registered for an extension point.
package kd.wtc.wtbs.business.extplugin;

import java.util.List;
import java.util.function.Consumer;

public class WTCPluginProxy<T> {
    private final List<T> plugins;

    WTCPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public boolean hasPlugin() {
        return !plugins.isEmpty();
    }

    /** Calls the action on each plug-in in registration order; none registered means none called. */
    public void invokeReplace(Consumer<T> action) {
        plugins.forEach(action);
    }
}
