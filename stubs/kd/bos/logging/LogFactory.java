// Stand-in for the platform's log factory (kd.bos): loggers that write to standard error (debug when -Dkd.log.debug=true).
package kd.bos.logging;

import java.time.LocalDateTime;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        private StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            String text = String.valueOf(msg);
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        @Override
        public void debug(String msg, Object... args) {
            if (isDebugEnabled()) {
                write("DEBUG", msg, args);
            }
        }

        @Override
        public void info(String msg) {
            write("INFO", msg);
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg);
        }

        @Override
        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("kd.log.debug");
        }

        /**
         * Always true in this stub, whereas the platform's logger answers from the level set in
         * its logging configuration.
         */
        @Override
        public boolean isInfoEnabled() {
            return true;
        }
    }
}
