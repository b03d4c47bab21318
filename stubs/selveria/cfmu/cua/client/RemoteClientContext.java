/* Stand-in for the CUA client library, which cannot be had: who makes a call, and in which role, domain and usage. */
package selveria.cfmu.cua.client;

public class RemoteClientContext {

    private final String userId;
    private final String domain;
    private final String role;
    private final String sessionId;
    private final String machineName;
    private final String usageContext;

    public RemoteClientContext(String userId, String domain, String role, String sessionId, String machineName,
            String usageContext) {
        this.userId = userId;
        this.domain = domain;
        this.role = role;
        this.sessionId = sessionId;
        this.machineName = machineName;
        this.usageContext = usageContext;
    }

    /**
     * @return the user of an unauthenticated context, null for an authenticated one
     */
    public String getUserId() {
        return userId;
    }

    public String getDomain() {
        return domain;
    }

    public String getRole() {
        return role;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getUsageContext() {
        return usageContext;
    }
}
