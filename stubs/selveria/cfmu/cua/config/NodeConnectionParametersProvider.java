/* Stand-in for the CUA client library, which cannot be had: what a client is bound to, its nodes and helper. */
package selveria.cfmu.cua.config;

import selveria.cfmu.cua.client.CUAConnectionHelper;

import java.util.List;

public interface NodeConnectionParametersProvider {

    List<NodeConnectionParameters> getConnectionParameters(NodeClass nodeClass);

    long getInterNodeRetryInterval();

    CUAConnectionHelper getHelper();

    boolean canUseOtherInstanceNodes();
}
