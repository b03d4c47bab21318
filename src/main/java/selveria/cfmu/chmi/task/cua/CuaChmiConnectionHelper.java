/*
 * Supplies the connection client with its endpoints, proxy settings and interactively entered
 * credentials. It shows a logon-controller dialog for each kind of credential: web, proxy, ACE
 * passcode, new PIN and next passcode. A shared alive flag ends the session on the first cancelled
 * dialog, after which every getter returns null without prompting. Usernames typed into the
 * dialogs are remembered, moved to the last-valid set when authentication succeeds and used to
 * prefill later dialogs, and cleared when it fails or is cancelled. Proxy and ACE inputs are
 * cached and reused until a retry or a reset discards them.
 */
package selveria.cfmu.chmi.task.cua;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.cua.client.AceCredentials;
import selveria.cfmu.cua.client.AuthenticatedCUAConnectionHelper;
import selveria.cfmu.cua.client.CUAConnectionHelper;
import selveria.cfmu.cua.config.NodeClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.NodeConnectionParametersProvider;
import selveria.cfmu.cua.config.SimulationSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Implementation of {@link CUAConnectionHelper} for CUA specific requirements.
 */
class CuaChmiConnectionHelper extends AuthenticatedCUAConnectionHelper implements NodeConnectionParametersProvider {

	/** the limit of maximal trials to authenticate */
	private static final int MAX_AUTHENTICATION_TRY_COUNT = 3;

	/** maximal number of connections */
	private static final int MAX_CONNECTION_COUNT = 32;

	/**
	 * A null host means no proxy, which is what isProxyTraversed reports.
	 */
	private String proxyHost;
	private int proxyPort;

	private String lastEnteredAceUsername;
	private String lastEnteredWWWUsername;
	private String lastEnteredProxyUsername;
	private String lastEnteredProxyPassword;

	private String lastValidAceUsername;
	private String lastValidWWWUsername;
	private String lastValidProxyUsername;

	/**
	 * Records whether the two values from the last new-PIN dialog were equal, and only selects the
	 * message for a retry.
	 */
	private boolean lastEnteredNewPinCodesIdentical;

	/** to reuse delivered credentials */
	private Credentials lastProxyUserInputs = null;
	/**
	 * Cached ACE input, cleared on a retry and by resetAuthenticationParameters so the next
	 * request prompts again.
	 */
	private Credentials lastAceUserInputs = null;

	/**
	 * Filled in the constructor and returned unchanged for every node class.
	 */
	private final List<NodeConnectionParameters> params = new ArrayList<NodeConnectionParameters>();
	/**
	 * Set to false the first time a dialog returns null, and nothing here sets it back to true.
	 */
	private boolean alive = true;

	/**
	 * Endpoint URLs are plain concatenations: a server URL S and a gateway path P give S+P. A
	 * simulation endpoint is added only when its path is non-empty.
	 */
	public CuaChmiConnectionHelper(String serverURL, String mainGatewayPath, String simulGatewayPath, String proxyHost,
			int proxyPort) {

		params.add(new NodeConnectionParameters("?", "?", false, false, SimulationSupport.NO_SIMULATION, serverURL, serverURL + mainGatewayPath));
		if (simulGatewayPath != null && simulGatewayPath.length() > 0) {
			params.add(new NodeConnectionParameters("?", "?", false, false, SimulationSupport.SIMULATION_ONLY, serverURL, serverURL + simulGatewayPath));
		}

		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;

		lastEnteredNewPinCodesIdentical = true;
	}

	public String getLastEnteredAceUsername() {
		return lastEnteredAceUsername;
	}

	public String getLastEnteredWWWUsername() {
		return lastEnteredWWWUsername;
	}

	public String getLastEnteredProxyUsername() {
		return lastEnteredProxyUsername;
	}

	public String getLastEnteredProxyPassword() {
		return lastEnteredProxyPassword;
	}

	@Override
	public int getMaxConnectionCount() {
		return MAX_CONNECTION_COUNT;
	}

	@Override
	public boolean isProxyTraversed() {
		return proxyHost != null;
	}

	@Override
	public String getProxyHost() {
		return proxyHost;
	}

	@Override
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Web credentials are not cached, so every call opens a dialog, prefilled with the last valid
	 * web username.
	 */
	@Override
	public UsernamePasswordCredentials getWWWCredentials(String realm, int tryCount) {

		Credentials userInputs = null;

		if (alive) {

			LoggerAccess.getLogger().trace("getWWWCredentials " + tryCount);

			StringBuffer buf = new StringBuffer();
			if (tryCount > 0) {
				buf.append("Access denied. ").append(realm).append(" www credentials rejected. Try again.");
			} else {
				buf.append("Enter credentials for ").append(realm).append(" www authentication.");
			}

			userInputs = ChmiAccess.getLogonControllerInstance().showWWWPasswordDialog(buf.toString(), lastValidWWWUsername, true);

			alive = userInputs != null;
			if (alive) {
				lastEnteredWWWUsername = userInputs.getUserName();
			}

			if (userInputs == null) { notifyAuthenticationCancelled(); }
		}

		// When alive was already false on entry, userInputs is still null, and the condition
		// returns null before it is dereferenced.
		return alive ? new UsernamePasswordCredentials(userInputs.getUserName(), userInputs.getPassword()) : null;
	}

	@Override
	public UsernamePasswordCredentials getProxyCredentials(String realm, int tryCount) {

		Credentials userInputs = null;

		if (alive) {

			LoggerAccess.getLogger().trace("getProxyCredentials " + tryCount);

			StringBuffer buf = new StringBuffer();
			if (tryCount > 0) {
				// A retry means the cached proxy input was rejected, so it is dropped to force a
				// new dialog instead of resending it.
				lastProxyUserInputs = null;

				buf.append("Access denied. ").append(realm).append(" proxy credentials rejected. Try again.");
			} else {
				buf.append("Enter credentials for ").append(realm).append(" proxy authentication.");

			}

			// On a first try with cached input no dialog is shown, so later connections reuse the
			// proxy login.
			if (lastProxyUserInputs == null) {
				userInputs = ChmiAccess.getLogonControllerInstance().showProxyPasswordDialog(buf.toString(), lastValidProxyUsername, true);
				lastProxyUserInputs = userInputs;
			} else {

				userInputs = lastProxyUserInputs;// reuse previously gotten user
													// parameters
			}

			alive = userInputs != null;
			if (alive) {
				lastEnteredProxyUsername = userInputs.getUserName();
				lastEnteredProxyPassword = userInputs.getPassword();
			}

			if (userInputs == null) { notifyAuthenticationCancelled(); }
		}

		 return alive ? new UsernamePasswordCredentials(userInputs.getUserName(), userInputs.getPassword()) : null;
	}

	@Override
	public UsernamePasswordCredentials getAceCredentials(int tryCount) {

		Credentials userInputs = null;

		if (alive) {

			LoggerAccess.getLogger().trace("getAceCredentials " + tryCount);

			String msg = null;
			if (tryCount > 0) {
				lastAceUserInputs = null;

				msg = "Access denied. Credentials rejected. Try again.";
			} else {
				msg = "Enter credentials for authentication";
			}

			// test credentials taken from system properties
			String junit = System.getProperty("chmi.junit");
			// Only the exact value "1" takes this path, which skips both the dialog and the cache.
			if ("1".equals(junit)) {
				String username = System.getProperty("chmi.junit.username");
				String psw = System.getProperty("chmi.junit.psw");
				userInputs = new Credentials(username, psw);
				LoggerAccess.getLogger().log("Test username and password are used !");

			} else {

				if (lastAceUserInputs == null) {
					userInputs = ChmiAccess.getLogonControllerInstance().showAcePasscodeDialog(msg, lastValidAceUsername, true);
					lastAceUserInputs = userInputs;
				} else {

					userInputs = lastAceUserInputs;// reuse previously gotten
													// user parameters
				}
			}

			alive = userInputs != null;
			if (alive) {
				lastEnteredAceUsername = userInputs.getUserName();
			}

			if (userInputs == null) { notifyAuthenticationCancelled(); }
		}

		 return alive ? new UsernamePasswordCredentials(userInputs.getUserName(), userInputs.getPassword()) : null;
	}

	@Override
	public AceCredentials getAceNewPinCredentials(int tryCount) {

		Credentials userInputs = null;

		if (alive) {

			LoggerAccess.getLogger().trace("getAceNewPinCredentials " + tryCount);

			String msg = null;
			// Example: tryCount 1 after a dialog whose two values differed gives the verification
			// message, and tryCount 1 with equal values gives the rejection message.
			if (tryCount == 0) {
				msg = "Change your PIN code for authentication";
			} else if (lastEnteredNewPinCodesIdentical) {
				msg = "Access denied. New PIN code rejected. Try again.";
			} else {
				msg = "New password verification failed. Make sure both new password fields contain the same data.";
			}

			userInputs = ChmiAccess.getLogonControllerInstance().showAceNewPincodeDialog(msg, true);

			alive = userInputs != null;
			if (userInputs == null) {
				notifyAuthenticationCancelled();
			} else {
				// The username and password fields carry the dialog's two new-PIN entries, and
				// their equality is kept for the next message.
				lastEnteredNewPinCodesIdentical = userInputs.getUserName().equals(userInputs.getPassword());
			}
		}

		return alive ? new AceCredentials(userInputs.getUserName(), userInputs.getPassword()) : null;
	}

	@Override
	public AceCredentials getAceNextCodeCredentials(int tryCount) {

		Credentials userInputs = null;

		if (alive) {

			LoggerAccess.getLogger().trace("getAceNextCodeCredentials " + tryCount);

			String msg = null;
			if (tryCount > 0) {
				msg = "Access denied. Next passcode rejected. Try again.";
			} else {
				msg = "Enter your NEXT passcode for authentication";
			}

			// Uses the last entered ACE username, not the last valid one, so the next-passcode
			// dialog shows the name just submitted.
			String userName = lastEnteredAceUsername;

			userInputs = ChmiAccess.getLogonControllerInstance().showAceNextPasscodeDialog(msg, userName, true);

			alive = userInputs != null;
			if (userInputs == null) { notifyAuthenticationCancelled(); }
		}

		return alive ? new AceCredentials(userInputs.getUserName(), userInputs.getPassword()) : null;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public int getMaxAuthenticationTryCount() {
		return MAX_AUTHENTICATION_TRY_COUNT;
	}

	/**
	 * Clearing the valid usernames stops later dialogs from being prefilled after a failure.
	 */
	@Override
	public void notifyAuthenticationFailed() {

		LoggerAccess.getLogger().log("Authentication failed");

		lastValidAceUsername = null;
		lastValidProxyUsername = null;
		lastValidWWWUsername = null;

		ChmiAccess.getLogonControllerInstance().loginFailed("Authentication failed");
	}

	/**
	 * Only here do the entered usernames become the valid ones used to prefill dialogs.
	 */
	@Override
	public void notifyAuthenticationSucceeded() {

		LoggerAccess.getLogger().trace("Authentication succeeded");

		lastValidAceUsername = lastEnteredAceUsername;
		lastValidProxyUsername = lastEnteredProxyUsername;
		lastValidWWWUsername = lastEnteredWWWUsername;

		ChmiAccess.getLogonControllerInstance().loginSucceeded();
	}

	@Override
	public void notifyAuthenticationCancelled() {

		LoggerAccess.getLogger().log("Authentication cancelled");

		lastValidAceUsername = null;
		lastValidProxyUsername = null;
		lastValidWWWUsername = null;

		ChmiAccess.getLogonControllerInstance().loginCancelled();
	}

	/**
	 * Forces the next ACE request to show a dialog. The proxy cache and the alive flag are left
	 * unchanged.
	 */
	public void resetAuthenticationParameters() {
		lastAceUserInputs = null;
		lastEnteredAceUsername = null;
	}


	@Override
	public List<NodeConnectionParameters> getConnectionParameters(NodeClass nodeClass) {
		return params;
	}

	@Override
	public long getInterNodeRetryInterval() {
		return 0;
	}

	/**
	 * The same instance plays both roles, so it returns itself.
	 */
	@Override
	public CUAConnectionHelper getHelper() {
		return this;
	}

	@Override
	public boolean canUseOtherInstanceNodes() {
		return true;
	}

	@Override
	public int getSocketTimeoutMs() {
		return 0;
	}

	@Override
	public int getSocketConnectTimeoutMs() {
		return 0;
	}
	
}
