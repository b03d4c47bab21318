package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.custom.iem.Customisation;

import java.util.List;
import java.util.Map;

/**
 * The controller of the logon. Implemented by the caller. Each dialog returns null when the user
 * dismissed it.
 */
public interface LogonControllerStub extends ControllerStub {

    Credentials showWWWPasswordDialog(String message, String userName, boolean cancellable);

    Credentials showProxyPasswordDialog(String message, String userName, boolean cancellable);

    Credentials showAcePasscodeDialog(String message, String userName, boolean cancellable);

    /**
     * @return the two entries of the new PIN as user name and password
     */
    Credentials showAceNewPincodeDialog(String message, boolean cancellable);

    Credentials showAceNextPasscodeDialog(String message, String userName, boolean cancellable);

    /**
     * @param rolesToDomains the roles of the user with their domains
     * @return the chosen pair, null when the user gave up
     */
    RoleDomain selectRoleAndDomain(Map<UserRole, List<String>> rolesToDomains);

    /**
     * @param profile the profile of the logged user
     * @param severalRoleDomains true when the user had more than one role/domain pair to choose from
     */
    void setProfile(Profile profile, boolean severalRoleDomains);

    void setCustomisation(Customisation customisation);

    void loginSucceeded();

    void loginFailed(String message);

    void loginCancelled();

    /**
     * Called after the login; the result of the certificate check is in CertificateUtil.
     */
    void validateCertificates();

}
