/*
 * Fetches the user's remote profile by connecting through the client service and asking the
 * connection's profile server for it. Remote failures are logged and turned into a
 * ServiceException that carries the client service's default message.
 */
package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.task.cua.CuaClientService;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.client.Profile;
import selveria.cfmu.cua.client.RemoteProfileServer;
import selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient;

public class ProfileCuaServiceProvider {

    private ProfileCuaServiceProvider() {
    }

    public static Profile getProfile(String context) throws ServiceException {
        try {
            return getProfileServer().getProfile();
        } catch (RemoteCUAException e) {
            // Both the exception and its cause are logged before rethrowing, because the
            // ServiceException carries only the message.
            LoggerAccess.getLogger().log(e);
            LoggerAccess.getLogger().log(e.getCause());
            throw new ServiceException(CuaClientService.getDefaultMessage(e));
        }
    }

    private static RemoteDOMAINClient getCuaClient() throws RemoteCUAException {
    	return CuaClientService.connect();
    }

    private static RemoteProfileServer getProfileServer() throws RemoteCUAException {
        return getCuaClient().getProfileServer();
    }

}
