package selveria.cfmu.chmi.log;

import org.apache.log4j.Logger;

/**
 * Gives access to the CHMI logger, which writes to the log4j category "CHMI".
 */
public final class LoggerAccess {

    private static final LoggerAccess INSTANCE = new LoggerAccess();

    private final Logger logger = Logger.getLogger("CHMI");

    private LoggerAccess() {
    }

    /**
     * @return the CHMI logger
     */
    public static LoggerAccess getLogger() {
        return INSTANCE;
    }

    public void log(final String message) {
        logger.info(message);
    }

    /**
     * @param exception the exception to log, may be null
     */
    public void log(final Throwable exception) {
        logger.error(exception != null ? exception.getMessage() : null, exception);
    }

    public void log(final String message, final Throwable exception) {
        logger.error(message, exception);
    }

    public void trace(final String message) {
        logger.debug(message);
    }

}
