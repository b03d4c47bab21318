package selveria.cfmu.chmi;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.ChmiControllerStub;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.ControllerState;

import java.util.HashSet;

/**
 * Provides access to the global CHMI resources.
 */
public final class ChmiAccess {

    private ChmiAccess() {
    }

    private static ChmiControllerStub controller;
    private static LogonControllerStub loginController;
    private static Profile profile;

    static {
        // The static initializer installs the default profile, so getProfile never returns null,
        // even before any logon.
        setProfile(null);
    }

    /**
     * Gets the chmi controller instance.
     *
     * @return the chmi controller instance
     * @throws IllegalStateException if the instance of the chmi controller has not yet been set
     * using {@link #setChmiControllerInstance(ChmiControllerStub)}.
     */
    public static ChmiControllerStub getChmiControllerInstance() {
        // Throws instead of returning null, so code that runs before setup fails at once.
        if (ChmiAccess.controller == null) {
            throw new IllegalStateException("CHMI controller instance not set");
        }
        return ChmiAccess.controller;
    }

    /**
     * Sets the ChmiController instance reference. It can only be replaced once the
     * previous instance has been disposed.
     *
     * @throws IllegalStateException if an instance is already set and not disposed
     * @throws IllegalArgumentException if the provided attribute is NULL
     */
    public synchronized static void setChmiControllerInstance(final ChmiControllerStub chmiController) {
        // A replacement is accepted only when no controller is set or the current one reports
        // DISPOSED. The state check runs first, so a null argument while a live controller is set
        // raises IllegalStateException, not IllegalArgumentException.
        if ((ChmiAccess.controller != null) && (ChmiAccess.controller.getState() != ControllerState.DISPOSED)) {
            throw new IllegalStateException("CHMI controller instance already set");
        }
        if (chmiController == null) {
            throw new IllegalArgumentException("CHMI controller instance cannot be null");
        }
        ChmiAccess.controller = chmiController;
    }

    /**
     *
     * Gets the logon controller instance.
     *
     * @return the logon controller instance
     * @throws IllegalStateException if the instance of the logon controller has not yet been set
     * using {@link #setLogonControllerInstance(LogonControllerStub)}.
     */
    public static LogonControllerStub getLogonControllerInstance() {
        if (ChmiAccess.loginController == null) {
            throw new IllegalStateException("Logon controller instance not set");
        }
        return ChmiAccess.loginController;
    }

    /**
     * Sets the LoginController instance reference. It can only be replaced once the
     * previous instance has been disposed.
     *
     * @param controller the instance of the LoginController
     * @throws IllegalStateException if an instance is already set and not disposed
     * @throws IllegalArgumentException if the provided attribute is NULL
     */
    public synchronized static void setLogonControllerInstance(final LogonControllerStub controller) {
        // Same rule as for the CHMI controller: the state check runs before the null check.
        if ((ChmiAccess.loginController != null) && (ChmiAccess.loginController.getState() != ControllerState.DISPOSED)) {
            throw new IllegalStateException("Logon controller instance already set");
        }
        if (controller == null) {
            throw new IllegalArgumentException("Logon controller instance cannot be null");
        }
        ChmiAccess.loginController = controller;
    }

    /**
     * @return the profile of the current CHMI logged user.
     */
    public static Profile getProfile() {
        return ChmiAccess.profile;
    }

    /**
     * Sets the {@link #getProfile()} for the logged user.
     * If null is given instead of a specific profile, the default empty profile will be used.
     *
     * @param newProfile the {@link Profile} instance
     */
    public static void setProfile(Profile newProfile) {
        if (newProfile == null) {
            // A null argument is replaced by a new profile built from empty strings, an empty set,
            // false and null, so callers of getProfile never need a null check.
            newProfile = new Profile("", "", "", new HashSet<>(), false, null);
        }
        ChmiAccess.profile = newProfile;
    }

}
