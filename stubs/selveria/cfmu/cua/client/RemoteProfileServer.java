/* Stand-in for the CUA client library, which cannot be had: the profile service of the gateway. */
package selveria.cfmu.cua.client;

import selveria.cfmu.cua.RemoteCUAException;

public interface RemoteProfileServer {

    Profile getProfile() throws RemoteCUAException;
}
