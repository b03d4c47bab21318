/* Stand-in for the CUA client library, which cannot be had: the role, domain, machine and usage a call is made in. */
package selveria.cfmu.cua.client;

public class RemoteClientContext {

    private final String domain;
    private final String role;
    private final String machineName;
    private final String usageContext;

    public RemoteClientContext(String domain, String role, String machineName, String usageContext) {
        this.domain = domain;
        this.role = role;
        this.machineName = machineName;
        this.usageContext = usageContext;
    }

    public String getDomain() {
        return domain;
    }

    public String getRole() {
        return role;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getUsageContext() {
        return usageContext;
    }
}
