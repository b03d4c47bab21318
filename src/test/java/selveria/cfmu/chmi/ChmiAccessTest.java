/*
 * Checks ChmiAccess's rules for its shared controllers and profile. The getter fails before any
 * controller is set, null is refused, and a live controller cannot be replaced until it reports
 * DISPOSED. The profile reads as an empty one until it is set, and again after it is set to null.
 * The controllers are dynamic proxies whose every method returns the test's state field, so
 * changing that field changes what all of them report at once.
 */
package selveria.cfmu.chmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.ChmiControllerStub;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.ControllerState;

import java.lang.reflect.Proxy;
import java.util.HashSet;

import org.junit.Test;

public class ChmiAccessTest {

    private ControllerState state = ControllerState.ACTIVE;

    /**
     * Each call, getState included, returns the value of state at the time of the call.
     */
    private <T> T controller(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> state));
    }

    @Test
    public void controllersAreReplacedOnlyOnceDisposed() {
        try {
            ChmiAccess.getChmiControllerInstance();
            fail();
        } catch (IllegalStateException notSet) {
        }
        try {
            ChmiAccess.setLogonControllerInstance(null);
            fail();
        } catch (IllegalArgumentException nullController) {
        }
        ChmiControllerStub first = controller(ChmiControllerStub.class);
        ChmiAccess.setChmiControllerInstance(first);
        try {
            ChmiAccess.setChmiControllerInstance(controller(ChmiControllerStub.class));
            fail();
        } catch (IllegalStateException live) {
        }
        assertSame(first, ChmiAccess.getChmiControllerInstance());
        // From here getState on first also reports DISPOSED, which is what lets second replace it.
        state = ControllerState.DISPOSED;
        ChmiControllerStub second = controller(ChmiControllerStub.class);
        ChmiAccess.setChmiControllerInstance(second);
        assertSame(second, ChmiAccess.getChmiControllerInstance());

        LogonControllerStub logon = controller(LogonControllerStub.class);
        ChmiAccess.setLogonControllerInstance(logon);
        assertSame(logon, ChmiAccess.getLogonControllerInstance());
    }

    @Test
    public void profileIsEmptyUntilSet() {
        // An unset profile is not null but a profile whose fields are empty strings.
        assertEquals("", ChmiAccess.getProfile().getUserName());
        Profile profile = new Profile("u", "r", "d", new HashSet<String>(), false, null);
        ChmiAccess.setProfile(profile);
        assertSame(profile, ChmiAccess.getProfile());
        ChmiAccess.setProfile(null);
        assertEquals("", ChmiAccess.getProfile().getRole());
    }
}
