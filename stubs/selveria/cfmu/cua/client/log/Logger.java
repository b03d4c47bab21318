/* Stand-in for the CUA client library, which cannot be had: the client's log, forwarded to the delegate. */
package selveria.cfmu.cua.client.log;

public final class Logger {

    private static LoggerDelegate delegate;

    private Logger() {
    }

    public static void init(LoggerDelegate loggerDelegate) {
        delegate = loggerDelegate;
    }

    public static void log(String message) {
        if (delegate != null) {
            delegate.log(message);
        }
    }

    public static void trace(String message) {
        if (delegate != null && delegate.traceEnabled()) {
            delegate.trace(message);
        }
    }
}
