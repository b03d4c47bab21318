/*
 * Checks a logon where the account must set a new PIN: the first two PIN entries differ and are
 * refused, the second pair matches, and the logon succeeds with the new PIN stored in the gateway
 * data.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;

import selveria.cfmu.chmi.model.Credentials;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * dave is asked for a new PIN.
 */
public class NewPinLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
    }

    @Test
    public void newPinEnteredTwiceDifferentlyThenAlike() throws Exception {
        assertEquals("FINISHED_SUCCESS: null", logon(new Credentials("dave", "4444"), new Credentials("12", "21"),
                new Credentials("77", "77")));
        // Entries 2 to 4 of the recorded calls are the first new PIN prompt, the retry after the
        // mismatched 12 and 21, and then success.
        assertEquals(Arrays.asList("showAceNewPincodeDialog [Change your PIN code for authentication, true]",
                "showAceNewPincodeDialog [New password verification failed. Make sure both new password fields"
                        + " contain the same data., true]",
                "loginSucceeded"), calls.subList(2, 5));
        assertEquals("77", DATA.getProperty("ace.dave.passcode"));
    }
}
