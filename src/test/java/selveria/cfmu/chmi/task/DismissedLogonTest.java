/*
 * With no answers queued, the first credentials dialog gets null, which is a dismissal. The logon
 * then ends FINISHED_ERROR with a cancel message, and loginCancelled is reported twice.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DismissedLogonTest extends LogonTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
    }

    @Test
    public void dismissedDialogCancelsTheLogon() throws Exception {
        assertEquals("FINISHED_ERROR: Your request has been cancelled - Please retry", logon());
        assertEquals(Arrays.asList("showMessage [Connecting to NM systems]",
                "showAcePasscodeDialog [Enter credentials for authentication, null, true]",
                "loginCancelled", "loginCancelled"), calls);
    }
}
