/*
 * Checks that repeated wrong passcodes end the logon with an access denied error instead of
 * prompting forever.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;

import selveria.cfmu.chmi.model.Credentials;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RejectedLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
    }

    @Test
    public void tooManyRejectionsFailTheLogon() throws Exception {
        Credentials wrong = new Credentials("alice", "0000");
        // Four wrong credentials are offered but only three passcode dialogs are expected, so the
        // logon gives up after the third rejection and reports the failure.
        assertEquals("FINISHED_ERROR: Access denied", logon(wrong, wrong, wrong, wrong));
        String retry = "showAcePasscodeDialog [Access denied. Credentials rejected. Try again., null, true]";
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "showAcePasscodeDialog [Enter credentials for authentication, null, true]", retry, retry,
                "loginFailed [Authentication failed]"), calls);
    }
}
