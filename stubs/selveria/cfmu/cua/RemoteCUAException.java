/*
 * Stand-in for the CUA client library, which cannot be had: the failure of a CUA call, with its kind,
 * the id of the gateway task that answered (null when no answer came) and the gateway URL.
 */
package selveria.cfmu.cua;

public class RemoteCUAException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Kind {
        ACCESS_DENIED, BACKEND_BUSINESS, ADAPTER_BUSINESS, CLIENT_STUB_ERROR, INTERNAL_ERROR, REQUEST_CANCELLED,
        SERVICE_UNAVAILABLE, OVERLOAD, WEB_RESOURCE_UNAVAILABLE, UNKNOWN
    }

    private final Kind kind;
    private final Long taskId;
    private final String gatewayURL;

    public RemoteCUAException(Kind kind, String message, Long taskId, String gatewayURL) {
        super(message);
        this.kind = kind;
        this.taskId = taskId;
        this.gatewayURL = gatewayURL;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    public boolean accessDenied() {
        return kind == Kind.ACCESS_DENIED;
    }

    public boolean backendBusinessException() {
        return kind == Kind.BACKEND_BUSINESS;
    }

    public boolean adapterBusinessException() {
        return kind == Kind.ADAPTER_BUSINESS;
    }

    public boolean clientStubError() {
        return kind == Kind.CLIENT_STUB_ERROR;
    }

    public boolean internalError() {
        return kind == Kind.INTERNAL_ERROR;
    }

    public boolean requestCancelled() {
        return kind == Kind.REQUEST_CANCELLED;
    }

    public boolean serviceUnavailable() {
        return kind == Kind.SERVICE_UNAVAILABLE;
    }

    public boolean overload() {
        return kind == Kind.OVERLOAD;
    }

    public boolean webResourceUnavailable() {
        return kind == Kind.WEB_RESOURCE_UNAVAILABLE;
    }

    public boolean unknownException() {
        return kind == Kind.UNKNOWN;
    }
}
