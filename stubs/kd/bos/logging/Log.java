// Stand-in for the platform's logger (kd.bos): "{}"-style messages.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
