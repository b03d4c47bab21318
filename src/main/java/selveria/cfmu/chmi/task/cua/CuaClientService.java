/*
 * Connects once per JVM to a remote web gateway, keeps the resulting domain client and its
 * connection helper in static fields, and builds the client contexts that remote calls need.
 * connect() reads system properties for the web server, the main and simulation gateway paths and
 * a proxy "host:port", then hands them to chmiConnect. chmiConnect creates the helper, registers
 * it as the factory's default provider, obtains the client and logs in. createDefaultClientContext
 * first returns a context stored for the current thread by setupThreadLocalClientContext;
 * otherwise it builds an authenticated one from the profile, a time-derived session id and the
 * sanitised host name. retrieveCustomisation shows the usual sequence: context, connect, remote
 * call, handleMethodResult, and mapping a RemoteCUAException to a user message through
 * getDefaultMessage.
 */
package selveria.cfmu.chmi.task.cua;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.task.ServiceException;
import selveria.cfmu.common.iem.RetrieveResult;
import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.client.CompressionMode;
import selveria.cfmu.cua.client.RemoteCallParameters;
import selveria.cfmu.cua.client.RemoteClientContext;
import selveria.cfmu.cua.client.chmi.RemoteClientFactory;
import selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient;
import selveria.cfmu.cua.client.log.Logger;
import selveria.cfmu.custom.iem.Customisation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.ProxyClient;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * A static-only holder; the private constructor prevents instances, and all state lives in static
 * fields shared by every thread.
 */
@SuppressWarnings("unchecked")
public class CuaClientService {

    static {
        // Runs once at class load, so a CuaLoggerDelegate is passed to Logger.init before any
        // static method here can log through Logger.
        Logger.init(new CuaLoggerDelegate());
    }

    //************************************************************************
    //   STATIC FIELDS
    //************************************************************************

    // persistent connection to the web gateway

    private static RemoteDOMAINClient cua = null;
    /**
     * Created together with cua in chmiConnect and null until then. getLastEntered* return null
     * while it is unset, but getCookies dereferences it directly, so getCookies needs a prior
     * connect.
     */
    private static CuaChmiConnectionHelper chmiHelper = null;
    /**
     * Filled lazily by getSessionId and then reused by every context built in this JVM.
     */
    private static String sessionId = null;
    private static String machineName = null;
    /**
     * proxyHost is only read here, so getProxyHost re-parses the property on each call; proxyPort
     * is written as a side effect of that parsing and stays 0 when the property is absent or
     * malformed.
     */
    private static String proxyHost = null;
    private static int proxyPort = 0;
    /**
     * Serialises the parse of chmi.proxyhost and the write to proxyPort.
     */
    private static Object proxyLock = new Object();
    /**
     * Per-thread context set by setupThreadLocalClientContext; on that thread it takes precedence
     * over building a new authenticated context.
     */
    private static ThreadLocal<RemoteClientContext> threadLocal = new ThreadLocal<RemoteClientContext>();

    /**
     * Returns a new list holding a copy of the helper's cookies, or an empty list when the helper
     * has no cookie store.
     */
    public static List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();

        CookieStore cookieStore = chmiHelper.getCookieStore();

        if (cookieStore != null) {
            cookies.addAll(cookieStore.getCookies());
        }

        return cookies;
    }

    /**
     * Trimmed value of chmi.webserver, or null if unset; chmiConnect calls indexOf on it, so the
     * property must be set before the first connect.
     */
    private static String getWebServerURL() {
        String url = System.getProperty("chmi.webserver");
        if (url != null) {
            url = url.trim();
        }

        return url;
    }

    /**
     * Trimmed gateway path properties; a null is passed through unchanged to the connection
     * helper.
     */
    private static String getMainCuaGatewayPath() {
        String url = System.getProperty("chmi.mainaccessurl");
        if (url != null) {
            url = url.trim();
        }

        return url;
    }

    private static String getSimulCuaGatewayPath() {
        String url = System.getProperty("chmi.simulaccessurl");
        if (url != null) {
            url = url.trim();
        }

        return url;
    }

    /**
     * Splits "host:port" at the first colon, e.g. "gw:3128" gives host "gw" and sets proxyPort to
     * 3128. ":3128" and "gw:" are rejected and logged; "gw:abc" is logged, returns null and leaves
     * proxyPort as it was.
     */
    private static String getProxyHost() {
        String lProxyHost = null;
        synchronized (proxyLock) {
            if (proxyHost != null) {
                lProxyHost = proxyHost;
            } else {
                String proxyAddr = System.getProperty("chmi.proxyhost");
                if (proxyAddr != null) {
                    proxyAddr = proxyAddr.trim();
                    int colonIndex = proxyAddr.indexOf(":");
                    // Requires at least one character on each side of the first colon.
                    if (colonIndex > 0 && colonIndex < proxyAddr.length() - 1) {
                        lProxyHost = proxyAddr.substring(0, colonIndex);
                        String proxyPortStr = proxyAddr.substring(colonIndex + 1);
                        try {
                            proxyPort = Integer.parseInt(proxyPortStr);
                        } catch (NumberFormatException nfe) {
                            Logger.log(new StringBuffer("Invalid proxy port: ")
                                    .append(proxyPortStr)
                                    .append(" from proxy address ").append(proxyAddr).toString());
                            lProxyHost = null;
                        }
                    } else {
                        Logger.log("Invalid proxy address: " + proxyAddr);
                    }
                }
            }
        }

        return lProxyHost;
    }

    /**
     * Called only for the parsing side effect on proxyPort; the returned host is discarded, so
     * connect parses the property twice.
     */
    private static int getProxyPort() {
        getProxyHost();
        return proxyPort;
    }

    /**
     * Uses the last six digits of the current millisecond time, e.g. 12345678901 gives "678901";
     * the string slice keeps any leading zeros. The second null check inside the lock makes the
     * first writer's value stick.
     */
    private static String getSessionId() {
        if (sessionId == null) {
            synchronized (CuaClientService.class) {
                if (sessionId == null) {
                    String currentTime = Long.toString(System.currentTimeMillis());
                    sessionId = currentTime.substring(currentTime.length() - 6);
                }
            }
        }
        return sessionId;
    }

    /**
     * Host name with non-ASCII and control characters rewritten by fixNonASCIICharacters, or
     * "(unknown)" when the local host cannot be resolved.
     */
    private static String getMachineName() {
        if (machineName == null) {
            synchronized (CuaClientService.class) {
                try {
                    String name = InetAddress.getLocalHost().getHostName();
                    machineName = fixNonASCIICharacters(name);
                } catch (UnknownHostException ex) {
                    machineName = "(unknown)";
                }
            }
        }
        return machineName;
    }

    /**
     * Returns the aceUsername credential that has last been entered via the CUA logon panel, null if no aceUsername
     * credential have been entered yet
     *
     * @return the aceUsername credential as a String
     */
    public static String getLastEnteredAceUsername() {
        // Each of these credential getters also returns null before the first connect, because the
        // helper does not exist yet.
        return (chmiHelper != null) ? chmiHelper.getLastEnteredAceUsername() : null;
    }

    /**
     * Returns the webusername credential that has last been entered via the CUA logon panel, null if no webusername
     * credential have been entered yet
     *
     * @return the webusername credential as a String
     */
    public static String getLastEnteredWWWUsername() {
        return (chmiHelper != null) ? chmiHelper.getLastEnteredWWWUsername() : null;
    }

    /**
     * Returns the proxyusername credential that has last been entered via the CUA logon panel, null if no
     * proxyusername credential have been entered yet
     *
     * @return last entered proxy username credential as a String
     */
    public static String getLastEnteredProxyUsername() {
        return (chmiHelper != null) ? chmiHelper.getLastEnteredProxyUsername() : null;
    }

    /**
     * Returns the proxypassword credential that has last been entered via the CUA logon panel, null if no
     * proxypassword credential have been entered yet
     *
     * @return the proxypassword credential as a String
     */
    public static String getLastEnteredProxyPassword() {
        return (chmiHelper != null) ? chmiHelper.getLastEnteredProxyPassword() : null;
    }

    //- public methods

    public static void setupThreadLocalClientContext(String userId, String domain, String role, String sessionId, String machineName, String usageContext) {
        // A RemoteCUAException from connect is printed and not rethrown, so the method continues
        // with whatever client connect left in cua.
        checkThread();

        try {
            connect();
        }
        catch (RemoteCUAException e) {
            e.printStackTrace();
        }

        // Builds an unauthenticated context from the caller's identity values, with any-node call
        // parameters using DEFLATE compression and a 2048 argument.
        RemoteClientContext clientContext = cua.getUnauthenticatedClientContext(userId, domain, role, sessionId, machineName, usageContext, false, "", RemoteCallParameters.createAnyNode(false, CompressionMode.DEFLATE, 2048), null);

        // Stored only for this thread; later createDefaultClientContext calls on the same thread
        // return it whatever usageContext and routingContext they pass.
        threadLocal.set(clientContext);
    }

    public static RemoteClientContext createDefaultClientContext(String usageContext) {
        return createDefaultClientContext(usageContext, null);
    }

    public static RemoteClientContext createDefaultClientContext(String usageContext, RoutingContext routingContext) {
        checkThread();

        // Does not call connect itself, so cua must already have been set by an earlier connect on
        // some thread.
        RemoteClientContext clientContext = threadLocal.get();
        if (clientContext == null) {
            // A fresh authenticated context is built on every call; it is not cached in
            // threadLocal.
            clientContext = cua.getAuthenticatedClientContext(ChmiAccess.getProfile().getDomain(), ChmiAccess.getProfile().getRole(), getSessionId(), getMachineName(), usageContext, false, "", RemoteCallParameters.createAnyNode(false, CompressionMode.DEFLATE, 2048), null, routingContext);
        }

        return clientContext;
    }

    /**
     * Safe to call repeatedly: after the first successful connection chmiConnect does nothing,
     * though the properties are still read each time.
     */
    public static RemoteDOMAINClient connect() throws RemoteCUAException {

        checkThread();

        // connect to the web server
        chmiConnect(getWebServerURL(), getMainCuaGatewayPath(), getSimulCuaGatewayPath(), getProxyHost(), getProxyPort());

        // return the client remote stub
        return cua;
    }

    /**
     * Only does work while cua is null; once it is set, further calls return immediately.
     */
    private static void chmiConnect(String serverURL, String mainGatewayPath, String simulGatewayPath, String proxyHost, int proxyPort) throws RemoteCUAException {
        if (cua == null) {
            synchronized (CuaClientService.class) {
                // check the protocol is present
                if (serverURL.indexOf(SLASH_SLASH) <= 0) {
                    serverURL = new StringBuffer(HTTPS).append(serverURL).toString();
                }

                chmiHelper = new CuaChmiConnectionHelper(serverURL, mainGatewayPath, simulGatewayPath, proxyHost, proxyPort);
                // The provider must be registered before getDOMAINClient, since the factory builds
                // the client on top of it.
                RemoteClientFactory.setDefaultProvider(chmiHelper);

                cua = RemoteClientFactory.getDOMAINClient();
            }
            try {
                // Immediate login to the server
                cua.login();
                // The certificate check runs only when chmi.proxysslcheck is exactly "yes"; the
                // default is "no".
                String checkProxy = System.getProperty("chmi.proxysslcheck", "no");
                if (checkProxy.equals("yes")) {
                    checkServerCertificates(serverURL, proxyHost, proxyPort);
                }
            } catch (RemoteCUAException e) {
                // A login failure is rethrown only while the helper reports it is alive; otherwise
                // the logon controller is told the login was cancelled and connect returns
                // normally with cua set.
                if (chmiHelper.isAlive()) {
                    throw e;
                } else {
                    ChmiAccess.getLogonControllerInstance().loginCancelled();
                }
            }
        }
    }

    private static void checkServerCertificates(String serverURL, String proxyHost, int proxyPort) {
        SSLSocket socket = null;
        String sslCertURL = null;
        /* get host from serverURL since the form of serverURL is https://www.host.example */
        int slashIndex = serverURL.indexOf(SLASH_SLASH);
        if (slashIndex >= 0) {
            sslCertURL = serverURL.substring(slashIndex + 3, serverURL.length());
        } else {
            sslCertURL = serverURL;
        }
        try {
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();

            if (proxyHost == null) {
                // No proxy
                socket = (SSLSocket) factory.createSocket(sslCertURL, 443);
            } else {
                Socket tunnel = null;
                // There is a proxy so tunnel
                String proxyUsername = getLastEnteredProxyUsername();
                String proxyPassword = getLastEnteredProxyPassword();
                // The authenticated ProxyClient tunnel is used only when both the proxy username
                // and password are non-empty; otherwise a plain CONNECT is sent.
                if (!StringUtils.isEmpty(proxyUsername) && !StringUtils.isEmpty(proxyPassword)) {
                    // With authentication
                    tunnel = getAuthenticatedProxySocket(proxyHost, proxyPort, proxyUsername, proxyPassword, sslCertURL, 443);
                } else {
                    // Without authentication
                    tunnel = getUnauthenticatedProxySocket(proxyHost, proxyPort, sslCertURL, 443);
                }
                // Layers TLS over the tunnel with autoClose true, so closing the SSL socket also
                // closes the tunnel.
                socket = (SSLSocket) factory.createSocket(tunnel, sslCertURL, 443, true);
            }


            // Force a SSL protocol exchange, otherwise we won't have certificates cached.
            SSLSession session = socket.getSession();

            // Certificates are checked against the current time; the handshake forced just above
            // is what makes getPeerCertificates available.
            CertificateUtil.validateCertificates(session.getPeerCertificates(), new Date());
            socket.close();

        } catch (Exception ex) {
            Logger.log(ex.getMessage());
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex2) {
                Logger.log(ex2.getMessage());
            }
        }
    }

    /**
     * Apache ProxyClient sends the CONNECT with the given credentials and returns the connected
     * socket, ready for the TLS layer.
     */
    static private Socket getAuthenticatedProxySocket(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String host, int port) throws IOException, HttpException {
        ProxyClient proxyClient = new ProxyClient();
        HttpHost target = new HttpHost(host, port);
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
        Socket tunnel = proxyClient.tunnel(proxy, target, credentials);
        return tunnel;
    }

    private static Socket getUnauthenticatedProxySocket(String proxyHost, int proxyPort, String host, int port) throws IOException {
        Socket tunnel = new Socket(proxyHost, proxyPort);
        // A minimal HTTP/1.1 CONNECT ending in a blank line; the User-Agent is taken from the
        // JDK-internal HttpURLConnection class.
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
                + "Host: " + host + "\r\n"
                + "Proxy-Connection: Keep-Alive\r\n"
                + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";
        String response = sendTunnelMessage(tunnel, msg);
        // Only the status line comes back, e.g. "HTTP/1.1 200 Connection established"; it is
        // matched case-insensitively, and any other reply raises an IOException quoting it.
        if (response.toLowerCase().indexOf("200 connection established") == -1) {
            throw new IOException("Unable to tunnel through " + tunnel.getInetAddress().getHostName() + ":" + tunnel.getPort() + ".  Proxy returns \"" + response + "\"");
        }
        return tunnel;
    }

    /**
     * Writes the request, then reads byte by byte until two consecutive '\n' (with '\r' ignored),
     * which marks the end of the proxy's headers. Only the bytes before the first '\n' are kept,
     * giving the status line; EOF before the blank line raises IOException.
     */
    static private String sendTunnelMessage(Socket tunnel, String msg) throws IOException {
        String response = "";
        OutputStream out = tunnel.getOutputStream();
        byte b[];
        try {
            // If the JVM does not support the named charset, the platform default encoding is used
            // instead.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();
        // At most 200 status-line bytes are kept; any further bytes are still read from the stream
        // but dropped.
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;
        InputStream in = tunnel.getInputStream();
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                // Any ordinary character resets the count, so only an empty line ends the loop,
                // e.g. "...OK\r\nVia: x\r\n\r\n" stops after the final "\r\n".
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }
        try {
            response = new String(reply, 0, replyLen, "ASCII7");
        } catch (java.io.UnsupportedEncodingException ignored) {
            response = new String(reply, 0, replyLen);
        }
        return response;
    }

    /**
     * Flags are tested in a fixed order and the first match decides. A backend or adapter
     * exception with a null message leaves msg null.
     */
    public static String getDefaultMessage(RemoteCUAException e) {

        String msg = null;

        // please match the exceptions as precisely as possible below

        if (e.accessDenied()) {
            msg = ACCESS_DENIED_MSG;
        } else if (e.backendBusinessException()) {
            String exceptionMsg = e.getMessage();

            if (exceptionMsg != null) {
                // Messages starting with the version-context prefix are replaced by the invalid
                // data release text, for both backend and adapter errors.
                if (exceptionMsg.startsWith(INVALID_ENV_DATARELEASE_MSG_START)) {
                    msg = INVALID_ENV_DATARELEASE_MSG;
                } else {
                    msg = "Backend server error - " + exceptionMsg;
                }
            }
        } else if (e.adapterBusinessException()) {
            String exceptionMsg = e.getMessage();

            if (exceptionMsg != null) {
                if (exceptionMsg.startsWith(INVALID_ENV_DATARELEASE_MSG_START)) {
                    msg = INVALID_ENV_DATARELEASE_MSG;
                } else {
                    msg = exceptionMsg;
                }
            }
        } else if (e.clientStubError()) {
            msg = createInternalErrorMessage(e);
        } else if (e.internalError()) {
            msg = createInternalErrorMessage(e);
        } else if (e.requestCancelled()) {
            msg = REQUEST_CANCELLED_MSG;
        } else if (e.serviceUnavailable()) {
            // A non-negative task id means the request reached the service; a null or negative id
            // gets BAD_CONNECTION_MSG, which adds the network hint.
            if (e.getTaskId() != null && e.getTaskId().longValue() >= 0) {
                msg = SERVICE_UNAVAILABLE_MSG;
            } else {
                // no id means a low level connection related exception
                msg = BAD_CONNECTION_MSG;
            }
        } else if (e.overload()) {
            msg = SERVICE_UNAVAILABLE_MSG;
        } else if (e.webResourceUnavailable()) {
            msg = SERVICE_UNAVAILABLE_MSG;
        } else if (e.unknownException()) {
            msg = createInternalErrorMessage(e);
        } else {
            msg = createInternalErrorMessage(e);
        }

        return msg;
    }

    /**
     * Produces, for example, "Internal error - Please report to helpdesk the following information
     * [error kind = internal - task id = 42]". When none of the three kind flags is set, the kind
     * stays empty.
     */
    private static String createInternalErrorMessage(RemoteCUAException e) {

        StringBuffer buf = new StringBuffer();

        buf.append("Internal error - Please report to helpdesk the following information [error kind = ");

        if (e.clientStubError()) {
            buf.append("client stub");
        } else if (e.internalError()) {
            buf.append("internal");
        } else if (e.unknownException()) {
            buf.append("unknown");
        }

        if (e.getGatewayURL() != null) {
            buf.append(" - gateway = ");
            buf.append(e.getGatewayURL());
        }

        if (e.getTaskId() != null) {
            buf.append(" - task id = ");
            buf.append(e.getTaskId());
        }

        if (e.getMessage() != null) {
            buf.append(" - message = ");
            buf.append(e.getMessage());
        }

        buf.append("]");

        return buf.toString();
    }

    /**
     * Throws an Error rather than an exception, so it passes through catch blocks such as
     * retrieveCustomisation's RemoteCUAException handler.
     */
    private static void checkThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new Error("INVOKING CUA SERVICE FROM EVENT DISPATCH THREAD IS FORBIDDEN");
        }
    }

    private CuaClientService() {

    }

    //************************************************************************
    //   PUBLIC METHODS
    //************************************************************************

    public static Customisation retrieveCustomisation(String context) throws ServiceException {
        Customisation customisation = null;
        try {
            // The context is built before connect() runs, so this relies on an earlier connection
            // or on a thread-local context.
            RemoteClientContext remoteClientContext = createDefaultClientContext(context);

            MethodResult<RetrieveResult<Customisation>> methodResult = connect().getCustomisationManager().retrieveCustomisation(remoteClientContext);
            RetrieveResult<Customisation> result = handleMethodResult(methodResult);

            customisation = result.getResult();
        } catch (RemoteCUAException e) {
            // Only RemoteCUAException is turned into a ServiceException with a user message;
            // runtime exceptions from handleMethodResult propagate unchanged.
            throw new ServiceException(getDefaultMessage(e));
        }
        return customisation;
    }

    /**
     * INPUT_ERROR and OUTPUT_ERROR throw a RuntimeException without a message. OK returns the
     * result, its fall-through into default being harmless, and any other status yields null.
     */
    public static <T> T handleMethodResult(MethodResult<T> methodResult) {
        T result = null;
        switch (methodResult.getStatus()) {
            case INPUT_ERROR:
            case OUTPUT_ERROR:
                throw new RuntimeException();
            case OK:
                result = methodResult.getResult();
            default:
                break;
        }
        return result;
    }


    //************************************************************************
    //   PRIVATE CONSTANTS
    //************************************************************************

    private static final String SLASH_SLASH = "://";

    private static final String HTTPS = "https://";

    private static final String INVALID_ENV_DATARELEASE_MSG_START = "Unable to set version context";

    private static final String ACCESS_DENIED_MSG = "Access denied";

    private static final String REQUEST_CANCELLED_MSG = "Your request has been cancelled - Please retry";

    private static final String SERVICE_UNAVAILABLE_MSG = "Service unavailable - Try later";

    /**
     * Two-line message: the generic unavailability text followed by a network hint.
     */
    private static final String BAD_CONNECTION_MSG = SERVICE_UNAVAILABLE_MSG + "\nNetwork connection may be down or poor";

    private static final String INVALID_ENV_DATARELEASE_MSG = "You are currently working on an invalid data release. Please select another data release";

    /**
     * Replace all non-ASCII characters with hex-coded Unicode character
     * '[0xa0]' etc.
     *
     * @param str containing non-ASCII characters
     * @return processed with the non-ASCII characters replaced with their
     * hex-code inside '[0x...]'
     */
    static String fixNonASCIICharacters(String str) {
        // Walks UTF-16 chars, e.g. "café" becomes "caf[0xe9]" and a tab becomes "[0x9]"; hex is
        // lowercase and unpadded, a surrogate pair yields two bracketed codes, and null is
        // returned as null.
        if (str != null) {
            StringBuilder sb = new StringBuilder();

            // Iterate over the char'S (unicode values, no supplementary values)
            // of the String.
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (isASCII(ch)) {
                    sb.append(ch);
                } else {
                    // don't care about signed character values, only want the
                    // code
                    sb.append("[0x").append(Integer.toHexString(ch & 0xFFFF)).append("]");
                }
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Tests if passed character is from standard ASCII 7-bit set. The displayed
     * ASCII characters are: space ((byte)0x20) to tilde ((byte)0x7E). There
     * are some control characters in the ASCII set which are not included (such
     * as escape) and these will return false.
     *
     * @param ch character to test
     * @return true if character ch is an ASCII character, false otherwise
     */
    private static boolean isASCII(char ch) {
        // Accepts 0x20 through 0x7E inclusive; DEL (0x7F) and every control character below space
        // fall outside the range.
        return ch >= ' ' && ch < '\u007F';
    }
}
