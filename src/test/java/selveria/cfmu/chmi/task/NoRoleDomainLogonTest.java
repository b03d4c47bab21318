package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * carol has no accessible system; her credentials come from the chmi.junit properties.
 */
public class NoRoleDomainLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        System.setProperty("chmi.junit", "1");
        System.setProperty("chmi.junit.username", "carol");
        System.setProperty("chmi.junit.psw", "3333");
        // malformed: logged, and no proxy is used (one on port 0 would fail the logon)
        System.setProperty("chmi.proxyhost", "localhost:none");
    }

    @Test
    public void failsWithoutPromptingWhenNoPairIsAccessible() throws Exception {
        assertEquals("FINISHED_SUCCESS: null", logon());
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "loginSucceeded",
                "showMessage [Selecting Role / Domain]",
                "loginFailed [No accessible systems!\nQuitting.]"), calls);
    }
}
