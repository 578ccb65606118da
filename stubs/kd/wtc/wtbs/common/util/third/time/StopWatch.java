// Stand-in for the attendance base library's bundled stop watch (elapsed milliseconds).
package kd.wtc.wtbs.common.util.third.time;

public class StopWatch {

    private long startNanos;
    private long stopNanos = -1L;

    public static StopWatch createStarted() {
        StopWatch watch = new StopWatch();
        watch.startNanos = System.nanoTime();
        return watch;
    }

    public void stop() {
        stopNanos = System.nanoTime();
    }

    /** Milliseconds from start to stop, or to now while running. */
    public long getTime() {
        long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1_000_000L;
    }
}
