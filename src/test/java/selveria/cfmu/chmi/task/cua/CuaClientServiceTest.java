/*
 * Checks static helpers of the CUA client service: the user message chosen for each kind of remote
 * failure, the handling of remote method results, the coding of characters outside ASCII, and that
 * log lines from the client library and from the project reach the log4j root logger under their
 * own logger names.
 */
package selveria.cfmu.chmi.task.cua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.RemoteCUAException.Kind;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The method results and the machine name.
 */
public class CuaClientServiceTest {

    /**
     * Builds a failure with a fixed gateway URL and returns the message the service derives from
     * it.
     */
    private static String message(Kind kind, String text, Long taskId) {
        return CuaClientService.getDefaultMessage(new RemoteCUAException(kind, text, taskId, "http://gw/cua"));
    }

    @Test
    public void eachKindGivesItsUserMessage() {
        String unavailable = "Service unavailable - Try later";
        // Access denied ignores the text, a backend business failure prefixes it, and an adapter
        // business failure shows it as is.
        assertEquals("Access denied", message(Kind.ACCESS_DENIED, "x", 1L));
        assertEquals("Backend server error - no flight", message(Kind.BACKEND_BUSINESS, "no flight", 1L));
        assertEquals("no flight", message(Kind.ADAPTER_BUSINESS, "no flight", 1L));
        // Either business kind whose text carries the version context phrase is replaced by the
        // invalid data release message.
        String invalidRelease = "You are currently working on an invalid data release. Please select another data release";
        assertEquals(invalidRelease, message(Kind.BACKEND_BUSINESS, "Unable to set version context 3", 1L));
        assertEquals(invalidRelease, message(Kind.ADAPTER_BUSINESS, "Unable to set version context 3", 1L));
        // Internal and client stub errors give a helpdesk message naming the kind and gateway; the
        // task id and message are added when present, and with neither, as for the client stub
        // error, both are left out.
        assertEquals("Internal error - Please report to helpdesk the following information [error kind = internal"
                + " - gateway = http://gw/cua - task id = 7 - message = boom]", message(Kind.INTERNAL_ERROR, "boom", 7L));
        assertEquals("Internal error - Please report to helpdesk the following information [error kind = client stub"
                + " - gateway = http://gw/cua]", message(Kind.CLIENT_STUB_ERROR, null, null));
        assertTrue(message(Kind.UNKNOWN, "?", null).contains("[error kind = unknown - gateway"));
        assertEquals("Your request has been cancelled - Please retry", message(Kind.REQUEST_CANCELLED, null, 1L));
        // A service unavailable failure with no task id, meaning no gateway answer came, adds the
        // network hint; with an id it does not.
        assertEquals(unavailable, message(Kind.SERVICE_UNAVAILABLE, null, 3L));
        assertEquals(unavailable + "\nNetwork connection may be down or poor",
                message(Kind.SERVICE_UNAVAILABLE, null, null));
        // Overload and an unavailable web resource share the plain unavailable message.
        assertEquals(unavailable, message(Kind.OVERLOAD, null, 1L));
        assertEquals(unavailable, message(Kind.WEB_RESOURCE_UNAVAILABLE, null, 1L));
    }

    @Test
    public void onlyOkResultsAreHandedOn() {
        // An OK result hands back its value; input and output errors throw a RuntimeException
        // instead.
        assertEquals("r", CuaClientService.handleMethodResult(new MethodResult<String>(MethodResult.Status.OK, "r")));
        for (MethodResult.Status status : new MethodResult.Status[] { MethodResult.Status.INPUT_ERROR,
                MethodResult.Status.OUTPUT_ERROR }) {
            try {
                CuaClientService.handleMethodResult(new MethodResult<String>(status, "r"));
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void nonAsciiCharactersAreCoded() {
        // Characters from 0x7f up, here 0xfc and 0x7f, become their hex code in brackets while
        // plain ASCII is kept.
        assertEquals("pc-m[0xfc]ller[0x7f]", CuaClientService.fixNonASCIICharacters("pc-m\u00fcller\u007f"));
    }

    @Test
    public void projectAndCuaLinesReachLog4j() {
        final List<String> lines = new ArrayList<String>();
        // A root appender records the logger name and rendered text of every event.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(event.getLoggerName() + " " + event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        // This call adds no log line, as the count of three below shows.
        message(Kind.ACCESS_DENIED, null, null);
        selveria.cfmu.cua.client.log.Logger.log("from the client");
        LoggerAccess.getLogger().log("from the project");
        // Logging a null throwable still produces an event, the third line.
        LoggerAccess.getLogger().log((Throwable) null);
        // The client library logs under CUA and the project under CHMI.
        assertEquals("CUA from the client", lines.get(0));
        assertEquals("CHMI from the project", lines.get(1));
        assertEquals(3, lines.size());
    }
}
