/*
 * Runs a full logon against the sample data for a user with one role/domain pair, then uses the
 * CUA client service the session leaves behind. The recorded calls contain no selectRoleAndDomain,
 * and setProfile reports false for several pairs. The test then checks the published profile, the
 * customisation, the remembered user name and the session cookie. Last, it checks how client
 * contexts are chosen and that connect refuses to run on the Swing event thread.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.task.cua.CuaClientService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alice has one role/domain pair.
 */
public class LogonTaskTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
    }

    @Test
    public void logsOnWithTheOnlyRoleDomainPairThenServesCuaCalls() throws Exception {
        assertEquals("FINISHED_SUCCESS: null", logon(new Credentials("alice", "1111")));
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "showAcePasscodeDialog [Enter credentials for authentication, null, true]",
                "loginSucceeded",
                "showMessage [Selecting Role / Domain]",
                "setProfile [false]",
                "showMessage [Retrieving Customisation]",
                "setCustomisation",
                "showMessage [Starting CHMI]",
                "loginSucceeded",
                "validateCertificates"), calls);

        Profile profile = ChmiAccess.getProfile();
        assertEquals(Arrays.asList("alice", "FMP", "OPS", "Flow Management Position", true, "https://nes.ops.example"),
                Arrays.asList(profile.getUserName(), profile.getRole(), profile.getDomain(),
                        profile.getRoleDescription(), profile.isUseNes(), profile.getNesUrl()));
        assertEquals(new HashSet<String>(Arrays.asList("FlightList", "TrafficCounts")), profile.getUseCases());
        // Map equality ignores order, so any Map holding the same pairs matches.
        Map<String, String> alicePairs = Map.of("theme", "dark", "startView", "FlightList");
        assertEquals(alicePairs, customisation.getPairs());
        assertEquals("alice", CuaClientService.getLastEnteredAceUsername());
        assertEquals("CUASESSION", CuaClientService.getCookies().get(0).getName());

        // the default context takes the role and domain of the profile
        assertEquals("OPS", CuaClientService.createDefaultClientContext("test").getDomain());
        assertEquals(alicePairs, CuaClientService.retrieveCustomisation("test").getPairs());
        // the thread's own context wins: a role/domain that is not alice's is an input error
        CuaClientService.setupThreadLocalClientContext("alice", "TEST", "FMP", "1", "machine", "test");
        try {
            CuaClientService.retrieveCustomisation("test");
            fail();
        } catch (RuntimeException inputError) {
            // The failed call leaves the thread's context in place, so the default context built
            // afterwards takes TEST from it rather than OPS from the profile.
            assertEquals("TEST", CuaClientService.createDefaultClientContext("test").getDomain());
        }

        // The Error is carried out of the event thread in a one-element array because the lambda
        // cannot assign a local variable. Any other exception fails the test.
        Error[] fromEventThread = new Error[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                CuaClientService.connect();
            } catch (Error e) {
                fromEventThread[0] = e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // If connect returned normally, the slot stays null and this line throws a
        // NullPointerException.
        assertTrue(fromEventThread[0].getMessage().contains("EVENT DISPATCH THREAD"));
    }
}
