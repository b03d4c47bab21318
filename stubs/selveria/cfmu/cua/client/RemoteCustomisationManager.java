/* Stand-in for the CUA client library, which cannot be had: the customisation service of the gateway. */
package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.RetrieveResult;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.custom.iem.Customisation;

public interface RemoteCustomisationManager {

    /**
     * @return the customisation of the signed-in user, or an INPUT_ERROR result when the role and domain
     * of the context are not the user's
     */
    MethodResult<RetrieveResult<Customisation>> retrieveCustomisation(RemoteClientContext context)
            throws RemoteCUAException;
}
