/*
 * Checks a logon for an account with several role and domain pairs: a rejected passcode is
 * retried, the chosen pair becomes the profile, and a second logon in which no pair is chosen ends
 * as cancelled. The field choice is set before each logon to steer the role and domain selection.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * bob has several role/domain pairs, and a NES configuration for FMP in OPS only.
 */
public class SeveralRoleDomainsLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
    }

    @Test
    public void rejectedPasscodeThenChosenPairWithoutNesThenNullChoice() throws Exception {
        // TEST is the FMP domain without a NES configuration, so the profile must end with NES off
        // and no NES URL.
        choice = new RoleDomain("FMP", "TEST");
        assertEquals("FINISHED_SUCCESS: null", logon(new Credentials("bob", "0000"), new Credentials("bob", "2222")));
        // The selection dialog lists each role with its domains, FMP having both OPS and TEST.
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "showAcePasscodeDialog [Enter credentials for authentication, null, true]",
                "showAcePasscodeDialog [Access denied. Credentials rejected. Try again., null, true]",
                "loginSucceeded",
                "showMessage [Selecting Role / Domain]",
                "selectRoleAndDomain {AO=[OPS], FMP=[OPS, TEST]}",
                "setProfile [true]"), calls.subList(0, 7));
        assertEquals("TEST", ChmiAccess.getProfile().getDomain());
        assertFalse(ChmiAccess.getProfile().isUseNes());
        assertNull(ChmiAccess.getProfile().getNesUrl());

        // With no choice the logon ends in loginCancelled, yet the status is still a success; no
        // passcode dialog is shown on this second logon.
        choice = null;
        assertEquals("FINISHED_SUCCESS: null", logon());
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "showMessage [Selecting Role / Domain]",
                "selectRoleAndDomain {AO=[OPS], FMP=[OPS, TEST]}",
                "loginCancelled"), calls);
    }
}
