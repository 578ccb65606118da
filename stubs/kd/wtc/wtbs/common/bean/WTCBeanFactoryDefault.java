// Stand-in for the attendance base library's bean factory: a new instance per call, made by the class's no-argument constructor.
package kd.wtc.wtbs.common.bean;

public class WTCBeanFactoryDefault {

    /** Handle services keep per-run state, so every call gets its own instance. */
    public <T> T getBean(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + type.getName(), e);
        }
    }
}
