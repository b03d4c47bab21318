/* Stand-in for the CUA client library, which cannot be had: makes the clients bound to the default provider. */
package selveria.cfmu.cua.client.chmi;

import selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient;
import selveria.cfmu.cua.config.NodeConnectionParametersProvider;

public final class RemoteClientFactory {

    private static NodeConnectionParametersProvider defaultProvider;

    private RemoteClientFactory() {
    }

    public static void setDefaultProvider(NodeConnectionParametersProvider provider) {
        defaultProvider = provider;
    }

    public static RemoteDOMAINClient getDOMAINClient() {
        return new RemoteDOMAINClient(defaultProvider);
    }
}
