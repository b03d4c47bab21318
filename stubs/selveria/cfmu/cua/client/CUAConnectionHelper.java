/*
 * Stand-in for the CUA client library, which cannot be had: what the client asks of its caller, the
 * connection settings and the credentials for the gateway (WWW) and the proxy.
 */
package selveria.cfmu.cua.client;

import org.apache.http.auth.UsernamePasswordCredentials;

public interface CUAConnectionHelper {

    int getMaxConnectionCount();

    boolean isProxyTraversed();

    String getProxyHost();

    int getProxyPort();

    /**
     * @param tryCount the number of rejected tries before this one
     * @return the credentials, null when the user cancelled
     */
    UsernamePasswordCredentials getWWWCredentials(String realm, int tryCount);

    UsernamePasswordCredentials getProxyCredentials(String realm, int tryCount);

    boolean isAlive();

    int getMaxAuthenticationTryCount();

    void notifyAuthenticationFailed();

    void notifyAuthenticationSucceeded();

    void notifyAuthenticationCancelled();

    int getSocketTimeoutMs();

    int getSocketConnectTimeoutMs();
}
