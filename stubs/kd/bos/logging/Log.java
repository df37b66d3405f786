// Stand-in of the host platform: a logger (plain): errors are printed as a line, the rest is dropped.
package kd.bos.logging;

import standin.Out;

public interface Log {
    /**
     * Info messages are dropped here; the platform's logger writes them.
     */
    default void info(String msg) {
    }

    default void info(String format, Object... args) {
    }

    default void error(String msg) {
        Out.print("log error: " + msg);
    }

    default void error(Throwable t) {
        Out.print("log error: " + t);
    }

    default void error(String format, Object... args) {
        String text = format;
        for (Object arg : args) {
            text = arg instanceof Throwable ? text + " " + arg : text.replaceFirst("\\{}", String.valueOf(arg));
        }
        Out.print("log error: " + text);
    }
}
