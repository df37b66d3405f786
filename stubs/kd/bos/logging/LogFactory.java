// Stand-in of the host platform: loggers (plain).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        // The type is ignored and every logger is the same plain one, while the platform names
        // each logger by it.
        return new Log() {
        };
    }
}
