/* Stand-in for the CUA client library, which cannot be had: where the client's log lines go. */
package selveria.cfmu.cua.client.log;

public interface LoggerDelegate {

    boolean traceEnabled();

    void log(String message);

    void trace(String message);
}
