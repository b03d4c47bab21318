/* Stand-in for the CUA client library, which cannot be had: the answer to a new PIN or next passcode demand. */
package selveria.cfmu.cua.client;

import org.apache.http.auth.UsernamePasswordCredentials;

public class AceCredentials extends UsernamePasswordCredentials {

    private static final long serialVersionUID = 1L;

    public AceCredentials(String userName, String password) {
        super(userName, password);
    }
}
