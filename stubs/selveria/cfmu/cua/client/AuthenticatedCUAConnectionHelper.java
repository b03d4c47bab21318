/*
 * Stand-in for the CUA client library, which cannot be had: a connection helper that also gives the ACE
 * credentials, and holds the cookies of the gateway session.
 */
package selveria.cfmu.cua.client;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public abstract class AuthenticatedCUAConnectionHelper implements CUAConnectionHelper {

    private final CookieStore cookieStore = new BasicCookieStore();

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * @return the user name and passcode, null when the user cancelled
     */
    public abstract UsernamePasswordCredentials getAceCredentials(int tryCount);

    /**
     * @return the two entries of the new PIN, null when the user cancelled
     */
    public abstract AceCredentials getAceNewPinCredentials(int tryCount);

    /**
     * @return the user name and next passcode, null when the user cancelled
     */
    public abstract AceCredentials getAceNextCodeCredentials(int tryCount);
}
