/*
 * Stand-in for the CUA client library, which cannot be had: the client of the web gateway. It posts forms
 * with the served HttpClient to the gateway URL of the provider's NO_SIMULATION entry, with the helper's
 * proxy, cookie store, timeouts and connection count, and asks the helper for the credentials that the
 * gateway (401), the proxy (407) and the sign-in want. The other side is
 * selveria.cfmu.cua.gateway.Gateway.
 */
package selveria.cfmu.cua.client.chmi.domain;

import selveria.cfmu.common.iem.RetrieveResult;
import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.RemoteCUAException.Kind;
import selveria.cfmu.cua.client.AuthenticatedCUAConnectionHelper;
import selveria.cfmu.cua.client.Profile;
import selveria.cfmu.cua.client.RemoteCallParameters;
import selveria.cfmu.cua.client.RemoteClientContext;
import selveria.cfmu.cua.client.RemoteCustomisationManager;
import selveria.cfmu.cua.client.RemoteProfileServer;
import selveria.cfmu.cua.client.log.Logger;
import selveria.cfmu.cua.config.NodeClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.NodeConnectionParametersProvider;
import selveria.cfmu.cua.config.SimulationSupport;
import selveria.cfmu.custom.iem.Customisation;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RemoteDOMAINClient implements RemoteProfileServer, RemoteCustomisationManager {

    /** The answers of the gateway to a sign-in; the last two name the credentials it wants next. */
    public static final String ACCEPTED = "ACCEPTED";
    public static final String REJECTED = "REJECTED";
    public static final String NEW_PIN = "NEW_PIN";
    public static final String NEXT_CODE = "NEXT_CODE";

    /** The response header that carries the id of the gateway task. */
    public static final String TASK_ID = "Task-Id";

    private static final String PASSCODE = "PASSCODE";

    private final AuthenticatedCUAConnectionHelper helper;
    private final CloseableHttpClient httpClient;
    private String gatewayURL;

    private UsernamePasswordCredentials wwwCredentials;
    private UsernamePasswordCredentials proxyCredentials;
    private int wwwTryCount;
    private int proxyTryCount;
    private boolean cancelled;
    private boolean signedIn;
    private Long taskId;

    public RemoteDOMAINClient(NodeConnectionParametersProvider provider) {
        helper = (AuthenticatedCUAConnectionHelper) provider.getHelper();
        for (NodeConnectionParameters params : provider.getConnectionParameters(NodeClass.DOMAIN)) {
            if (params.getSimulationSupport() == SimulationSupport.NO_SIMULATION) {
                gatewayURL = params.getGatewayURL();
            }
        }
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultCookieStore(helper.getCookieStore())
                .setDefaultCredentialsProvider(new HelperCredentialsProvider())
                .setMaxConnTotal(helper.getMaxConnectionCount())
                .setMaxConnPerRoute(helper.getMaxConnectionCount())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(helper.getSocketTimeoutMs())
                        .setConnectTimeout(helper.getSocketConnectTimeoutMs()).build());
        if (helper.isProxyTraversed()) {
            builder.setProxy(new HttpHost(helper.getProxyHost(), helper.getProxyPort()));
        }
        httpClient = builder.build();
    }

    /**
     * Signs in with the ACE credentials, and with a new PIN or the next passcode when the gateway wants
     * them. The gateway opens a session, whose cookie lands in the helper's cookie store.
     */
    public synchronized void login() throws RemoteCUAException {
        signedIn = false;
        String wanted = PASSCODE;
        int tryCount = 0;
        UsernamePasswordCredentials passcode = null;
        while (true) {
            UsernamePasswordCredentials entered = askCredentials(wanted, tryCount);
            if (entered == null) {
                throw new RemoteCUAException(Kind.REQUEST_CANCELLED, "Authentication cancelled", taskId, gatewayURL);
            }
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            if (wanted.equals(PASSCODE)) {
                passcode = entered;
            } else if (wanted.equals(NEW_PIN)) {
                form.add(new BasicNameValuePair("pin1", entered.getUserName()));
                form.add(new BasicNameValuePair("pin2", entered.getPassword()));
            } else {
                form.add(new BasicNameValuePair("next", entered.getPassword()));
            }
            form.add(new BasicNameValuePair("user", passcode.getUserName()));
            form.add(new BasicNameValuePair("passcode", passcode.getPassword()));

            String answer = post("login", form);
            if (ACCEPTED.equals(answer)) {
                signedIn = true;
                helper.notifyAuthenticationSucceeded();
                return;
            } else if (REJECTED.equals(answer)) {
                rejected(++tryCount);
            } else if (NEW_PIN.equals(answer) || NEXT_CODE.equals(answer)) {
                wanted = answer;
                tryCount = 0;
            } else {
                throw new RemoteCUAException(Kind.INTERNAL_ERROR, "Unexpected answer: " + answer, taskId, gatewayURL);
            }
        }
    }

    public RemoteProfileServer getProfileServer() {
        return this;
    }

    public RemoteCustomisationManager getCustomisationManager() {
        return this;
    }

    @Override
    public synchronized Profile getProfile() throws RemoteCUAException {
        return new Profile(properties(call("profile", new ArrayList<NameValuePair>())));
    }

    @Override
    public synchronized MethodResult<RetrieveResult<Customisation>> retrieveCustomisation(RemoteClientContext context)
            throws RemoteCUAException {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("role", context.getRole()));
        form.add(new BasicNameValuePair("domain", context.getDomain()));
        form.add(new BasicNameValuePair("machine", context.getMachineName()));
        form.add(new BasicNameValuePair("usage", context.getUsageContext()));
        String answer = call("customisation", form);
        if (answer == null) {
            return new MethodResult<RetrieveResult<Customisation>>(MethodResult.Status.INPUT_ERROR, null);
        }
        Map<String, String> pairs = new HashMap<String, String>();
        Properties properties = properties(answer);
        for (String name : properties.stringPropertyNames()) {
            pairs.put(name, properties.getProperty(name));
        }
        return new MethodResult<RetrieveResult<Customisation>>(MethodResult.Status.OK,
                new RetrieveResult<Customisation>(new Customisation(pairs)));
    }

    public RemoteClientContext getAuthenticatedClientContext(String domain, String role, String sessionId,
            String machineName, String usageContext, boolean simulated, String simulationId,
            RemoteCallParameters callParameters, Object attachment, RoutingContext routingContext) {
        return new RemoteClientContext(domain, role, machineName, usageContext);
    }

    public RemoteClientContext getUnauthenticatedClientContext(String userId, String domain, String role,
            String sessionId, String machineName, String usageContext, boolean simulated, String simulationId,
            RemoteCallParameters callParameters, Object attachment) {
        return new RemoteClientContext(domain, role, machineName, usageContext);
    }

    /**
     * A remote call: signs in first when no session is open.
     */
    private String call(String operation, List<NameValuePair> form) throws RemoteCUAException {
        if (!signedIn) {
            login();
        }
        return post(operation, form);
    }

    /**
     * Posts the form to the gateway, again after rejected WWW or proxy credentials.
     *
     * @return the answer, null when the gateway refused the input (400)
     */
    private String post(String operation, List<NameValuePair> form) throws RemoteCUAException {
        while (true) {
            HttpPost request = new HttpPost(gatewayURL + "/" + operation);
            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            Logger.trace("CUA call " + request.getURI());
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                String answer = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                Header taskHeader = response.getFirstHeader(TASK_ID);
                taskId = taskHeader != null ? Long.valueOf(taskHeader.getValue()) : null;
                if (cancelled) {
                    throw new RemoteCUAException(Kind.REQUEST_CANCELLED, "Authentication cancelled", taskId, gatewayURL);
                }
                int status = response.getStatusLine().getStatusCode();
                switch (status) {
                    case HttpStatus.SC_OK:
                        return answer;
                    case HttpStatus.SC_BAD_REQUEST:
                        return null;
                    case HttpStatus.SC_UNAUTHORIZED:
                    case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                        // a 401 to credentials given to the proxy alone is the proxy's (tinyproxy answers so)
                        if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
                                || (wwwCredentials == null && proxyCredentials != null)) {
                            proxyCredentials = null;
                            rejected(++proxyTryCount);
                        } else {
                            wwwCredentials = null;
                            rejected(++wwwTryCount);
                        }
                        break;
                    case HttpStatus.SC_FORBIDDEN:
                        signedIn = false;
                        throw new RemoteCUAException(Kind.ACCESS_DENIED, answer, taskId, gatewayURL);
                    case HttpStatus.SC_NOT_FOUND:
                        throw new RemoteCUAException(Kind.WEB_RESOURCE_UNAVAILABLE, request.getURI() + " not found",
                                taskId, gatewayURL);
                    default:
                        throw new RemoteCUAException(Kind.INTERNAL_ERROR, response.getStatusLine() + " " + answer,
                                taskId, gatewayURL);
                }
            } catch (IOException e) {
                Logger.log("CUA call failed: " + e);
                RemoteCUAException failure = new RemoteCUAException(Kind.SERVICE_UNAVAILABLE, e.toString(), null,
                        gatewayURL);
                failure.initCause(e);
                throw failure;
            }
        }
    }

    /**
     * Counts a rejection: past the limit the helper is told and access is denied.
     */
    private void rejected(int tryCount) throws RemoteCUAException {
        if (tryCount >= helper.getMaxAuthenticationTryCount()) {
            helper.notifyAuthenticationFailed();
            throw new RemoteCUAException(Kind.ACCESS_DENIED, "Authentication failed", taskId, gatewayURL);
        }
    }

    private UsernamePasswordCredentials askCredentials(String wanted, int tryCount) {
        if (wanted.equals(NEW_PIN)) {
            return helper.getAceNewPinCredentials(tryCount);
        } else if (wanted.equals(NEXT_CODE)) {
            return helper.getAceNextCodeCredentials(tryCount);
        }
        return helper.getAceCredentials(tryCount);
    }

    private static Properties properties(String text) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(text));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /**
     * Answers the challenges of the proxy and of the gateway with the credentials the helper gives, which
     * are kept until they are rejected.
     */
    private class HelperCredentialsProvider implements CredentialsProvider {

        @Override
        public Credentials getCredentials(AuthScope scope) {
            if (helper.isProxyTraversed() && scope.getPort() == helper.getProxyPort()
                    && helper.getProxyHost().equalsIgnoreCase(scope.getHost())) {
                if (proxyCredentials == null) {
                    proxyCredentials = helper.getProxyCredentials(scope.getRealm(), proxyTryCount);
                }
                cancelled = proxyCredentials == null;
                return proxyCredentials;
            }
            if (wwwCredentials == null) {
                wwwCredentials = helper.getWWWCredentials(scope.getRealm(), wwwTryCount);
            }
            cancelled = wwwCredentials == null;
            return wwwCredentials;
        }

        /**
         * Credentials given here are dropped, so every challenge still goes to the helper; under
         * Apache HttpClient's CredentialsProvider contract this method stores them for the scope.
         */
        @Override
        public void setCredentials(AuthScope scope, Credentials credentials) {
        }

        /**
         * Does nothing, so the kept wwwCredentials and proxyCredentials stay set; under the
         * CredentialsProvider contract a clear removes all credentials.
         */
        @Override
        public void clear() {
        }
    }
}
