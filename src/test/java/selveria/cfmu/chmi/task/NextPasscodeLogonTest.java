/*
 * Checks a logon through a gateway that has one WWW account, so a WWW credentials dialog comes
 * first and a next passcode demand follows before the logon succeeds.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;

import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.task.cua.CuaClientService;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * erin is asked for the next passcode, behind a gateway that wants WWW credentials.
 */
public class NextPasscodeLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        // The argument gives the gateway a WWW user and password, which is why the WWW dialog
        // appears before the passcode demand.
        startGateway("www.tester=secret");
    }

    @Test
    public void wwwCredentialsThenNextPasscode() throws Exception {
        assertEquals("FINISHED_SUCCESS: null", logon(new Credentials("erin", "5555"),
                new Credentials("tester", "secret"), new Credentials("erin", "5556")));
        assertEquals(Arrays.asList(
                "showWWWPasswordDialog [Enter credentials for CUA Gateway www authentication., null, true]",
                "showAceNextPasscodeDialog [Enter your NEXT passcode for authentication, erin, true]",
                "loginSucceeded"), calls.subList(2, 5));
        // The client service remembers the last WWW user name entered, here the one from the
        // second credentials.
        assertEquals("tester", CuaClientService.getLastEnteredWWWUsername());
    }
}
