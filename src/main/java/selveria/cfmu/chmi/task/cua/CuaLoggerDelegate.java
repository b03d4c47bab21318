/*
 * Adapts the client library's LoggerDelegate calls to the log4j logger named "CUA". Plain log
 * calls go to info, log calls with a Throwable go to error and trace calls go to debug, with any
 * property map appended to the message text.
 */
package selveria.cfmu.chmi.task.cua;

import selveria.cfmu.cua.client.log.LoggerDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Package-private; CuaClientService's static block creates the single instance.
 */
final class CuaLoggerDelegate implements LoggerDelegate {

    //************************************************************************
    //   STATIC FIELDS
    //************************************************************************

    private static final String CUA = "CUA";

    /**
     * Appends " - key = value" for each entry in the map's iteration order, e.g. ("start", {id=7})
     * gives "start - id = 7"; a null map would throw.
     */
    private static String createMessage(String message, Map<String, String> properties) {
        StringBuffer buf = new StringBuffer(message);

        for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            String value = properties.get(key);

            buf.append(" - ").append(key).append(" = ").append(value);
        }

        return buf.toString();
    }


    //------------------------------------------------------------------------
    //   PUBLIC METHODS
    //------------------------------------------------------------------------

    public boolean traceEnabled() {
        // Reports tracing as enabled unconditionally; whether trace output appears is decided by
        // the log4j level of "CUA".
        return true;
    }

    public void log(String message) {
        Logger.getLogger(CUA).info(message);
    }

    public void log(String message, HashMap properties) {
        Logger.getLogger(CUA).info(createMessage(message, properties));
    }

    public void log(Throwable exception) {
        // Uses the exception's own message, which may be null, as the log text.
        Logger.getLogger(CUA).error(exception.getMessage(), exception);
    }

    public void log(String message, Throwable exception) {
        Logger.getLogger(CUA).error(message, exception);
    }

    public void log(String message, Throwable exception, HashMap properties) {
        Logger.getLogger(CUA).error(createMessage(message, properties), exception);
    }

    public void trace(String message) {
        Logger.getLogger(CUA).debug(message);
    }

    public void trace(String message, HashMap properties) {
        Logger.getLogger(CUA).debug(createMessage(message, properties));
    }
}
