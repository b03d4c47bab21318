/*
 * Runs the login sequence on the task thread. It fetches the remote profile, maps each role to its
 * non-empty list of domains, and picks one role/domain pair, either by itself or through the logon
 * controller. It then builds the CHMI access profile and hands it, with the customisation, to the
 * controller before reporting success. A cancel request only sets a flag, which doExecute checks
 * at two points, so a remote call already in progress runs to its end.
 */
package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.cua.CuaClientService;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.cua.client.Profile;
import selveria.cfmu.cua.config.NESDomainAccessConfiguration;
import selveria.cfmu.custom.iem.Customisation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs the user in: loads the profile, selects the role and domain and
 * retrieves the customisation.
 *
 */
public class LogonTask extends AbstractTask<LogonControllerStub> {

	private static Logger LOGGER = Logger.getLogger(LogonTask.class);

	private boolean cancelled = false;
	
    /**
     * @param context
     */
    public LogonTask(final UsageContext context) {
        super(context, "CHMI Login");
    }

    @Override
    protected boolean attemptCancel() {
    	// Cancellation is always allowed: the flag is set and returned as true, and doExecute
    	// stops at its next check of the flag.
    	cancelled = true;
    	return this.cancelled;
    }

    
	@Override
	protected void doExecute() throws Throwable {

		getResponsibleController().showMessage("Connecting to NM systems");
		
		Profile profile = ProfileCuaServiceProvider.getProfile(getContextualString());
		
		// Stops before role selection if a cancel arrived while the profile was being fetched.
		if (cancelled)
			return;
		
		Map<UserRole, List<String>> userRolesToDomains = new HashMap<UserRole, List<String>>();

		for (UserRole ur : profile.getRoleDescriptions()) {
			String[] domRes = profile.getDomains(ur.getKey());
			// Roles whose domain array is null or empty are left out, so they can never be offered
			// or picked automatically.
			if (domRes != null && domRes.length > 0) {
				userRolesToDomains.put(ur, Arrays.asList(domRes));
			}
		}

		/* Has several role + domain couples if: more than one role OR
		 * if only one role with several domains */
		boolean hasMultipleRoleDomainCombinations =
				userRolesToDomains.size() > 1 ||
				( userRolesToDomains.size() == 1 &&
				userRolesToDomains.entrySet().iterator().next().getValue().size() > 1);

		getResponsibleController().showMessage("Selecting Role / Domain");
				
		RoleDomain rd = null;

		// No role has any domain, so the failure is reported through the controller and the task
		// returns without a profile.
		if (userRolesToDomains.size() == 0) {
			getResponsibleController().loginFailed("No accessible systems!\nQuitting.");
			return;
		}

		// Exactly one role with exactly one domain is chosen without asking, e.g. a single role
		// mapped to [D1] gives RoleDomain(role key, D1).
		if (userRolesToDomains.size() == 1 && userRolesToDomains.values().iterator().next().size() == 1) {
			Map.Entry<UserRole,List<String>> firstEntry = userRolesToDomains.entrySet().iterator().next(); 
			rd = new RoleDomain(firstEntry.getKey().getKey(),firstEntry.getValue().get(0));
		}
		
		if (rd == null) {
			rd = getResponsibleController().selectRoleAndDomain(userRolesToDomains);
		}

		// A null result from the selection step is treated as the user cancelling the login.
		if (rd == null) {
			getResponsibleController().loginCancelled();
			return;
		}
		
		if (!cancelled) {
			NESDomainAccessConfiguration nesConfig;
			try {
				nesConfig = profile.getNESConfiguration(rd.getDomain(), rd.getRole());
			} catch (Throwable t) {
				// If the NES configuration cannot be loaded, a null URL and a false flag are used
				// instead, so login continues without NES; the error is logged only at trace
				// level.
				nesConfig = new NESDomainAccessConfiguration(null,false);
				LOGGER.trace("Could not load NES Domain Access Configuration",t);
			}

			LOGGER.info("Domain: " + rd.getDomain());
			LOGGER.info("Role: " + rd.getRole());
			LOGGER.info("USE NES: " + String.valueOf(nesConfig.getUseNes()));
			LOGGER.info("NES URL: " + String.valueOf(nesConfig.getNesURL()));
			
			List<String> useCases = Arrays.asList(profile.getUseCases(rd.getRole()));
			
			/* ACE username first, then WWW username, then a placeholder */
			String userName = CuaClientService.getLastEnteredAceUsername();
			if (userName == null) {
				userName = CuaClientService.getLastEnteredWWWUsername();
			}
			if (userName == null) {
				userName = "(no username given)";
			}
			
			selveria.cfmu.chmi.access.Profile chmiProfile = new selveria.cfmu.chmi.access.Profile(
					userName,
					rd.getRole(),
					rd.getDomain(),
					profile.getRoleDescription(rd.getRole()),
					new HashSet<String>(useCases),
					nesConfig.getUseNes() != null ? nesConfig.getUseNes() : false,
					(nesConfig.getNesURL() != null && !nesConfig.getNesURL().isEmpty()) ? "https://" + nesConfig.getNesURL() : null
			);

			// Also tells the controller whether more than one role/domain pair was available.
			getResponsibleController().setProfile(chmiProfile, hasMultipleRoleDomainCombinations);

			getResponsibleController().showMessage("Retrieving Customisation");

			Customisation customisation = CuaClientService.retrieveCustomisation(getContextualString());

			getResponsibleController().setCustomisation(customisation);

			getResponsibleController().showMessage("Starting CHMI");

			// Certificate validation runs only after login has been reported as successful.
			getResponsibleController().loginSucceeded();
			
			getResponsibleController().validateCertificates();
		}
	}

}
