/*
 * Stand-in for the web gateway behind the CUA client library, which cannot be had. It serves the sign-in,
 * the profile and the customisation of the users of a data file (see stubs/gateway.properties) at PATH,
 * over HTTP, or over HTTPS with the default SSL context when javax.net.ssl.keyStore is set. When the data
 * file has WWW accounts every request needs Basic authentication with one of them.
 *
 * Usage: java selveria.cfmu.cua.gateway.Gateway <data file> <port>
 */
package selveria.cfmu.cua.gateway;

import static selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient.ACCEPTED;
import static selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient.NEW_PIN;
import static selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient.NEXT_CODE;
import static selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient.REJECTED;
import static selveria.cfmu.cua.client.chmi.domain.RemoteDOMAINClient.TASK_ID;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Gateway implements HttpHandler {

    /** The gateway path, which the client's chmi.mainaccessurl names. */
    public static final String PATH = "/cua/gateway";

    /** The realm of the WWW accounts. */
    public static final String REALM = "CUA Gateway";

    private static final String SESSION_COOKIE = "CUASESSION";

    private final Properties data;
    private final Map<String, String> usersBySession = new ConcurrentHashMap<String, String>();
    private final AtomicLong taskIds = new AtomicLong();

    private Gateway(Properties data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        HttpServer server = start(data, Integer.parseInt(args[1]));
        System.out.println("Gateway listening on port " + server.getAddress().getPort() + ", path " + PATH);
    }

    /**
     * Starts a gateway on the data.
     *
     * @param port the port, 0 for a free one
     */
    public static HttpServer start(final Properties data, int port) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(port);
        HttpServer server;
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = httpsServer;
        }
        Gateway gateway = new Gateway(data);
        HttpContext context = server.createContext(PATH, gateway);
        if (!gateway.subset("www.").isEmpty()) {
            context.setAuthenticator(new BasicAuthenticator(REALM) {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return password.equals(data.getProperty("www." + user));
                }
            });
        }
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        String operation = exchange.getRequestURI().getPath().substring(PATH.length());
        String user = sessionUser(exchange);
        long taskId = taskIds.incrementAndGet();
        System.out.println("task " + taskId + ": " + operation + " " + (user != null ? user : "") + " " + form.keySet());

        int status = 200;
        String answer;
        if (operation.equals("/login")) {
            answer = login(form, exchange);
        } else if (!operation.equals("/profile") && !operation.equals("/customisation")) {
            status = 404;
            answer = "No such operation";
        } else if (user == null) {
            status = 403;
            answer = "No session";
        } else if (operation.equals("/profile")) {
            answer = text(subset("user." + user + "."));
        } else if (hasRoleAndDomain(user, form.get("role"), form.get("domain"))) {
            System.out.println("task " + taskId + ": customisation of " + user + " for " + form);
            answer = text(subset("user." + user + ".custom."));
        } else {
            status = 400;
            answer = "Not a role and domain of " + user;
        }

        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add(TASK_ID, Long.toString(taskId));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Checks the passcode, then the new PIN or the next passcode that the user's account demands. A new
     * PIN is accepted when both entries are equal and not empty, and becomes the passcode. Once all is
     * right a session is opened.
     */
    private String login(Map<String, String> form, HttpExchange exchange) {
        String user = form.get("user");
        String account = "ace." + user + ".";
        String passcode = data.getProperty(account + "passcode");
        if (passcode == null || !passcode.equals(form.get("passcode"))) {
            return REJECTED;
        }
        if (Boolean.parseBoolean(data.getProperty(account + "newpin"))) {
            String pin = form.get("pin1");
            if (pin == null) {
                return NEW_PIN;
            }
            if (pin.isEmpty() || !pin.equals(form.get("pin2"))) {
                return REJECTED;
            }
            data.setProperty(account + "passcode", pin);
            data.remove(account + "newpin");
        }
        String nextCode = data.getProperty(account + "nextcode");
        if (nextCode != null && form.get("next") == null) {
            return NEXT_CODE;
        }
        if (nextCode != null && !nextCode.equals(form.get("next"))) {
            return REJECTED;
        }
        String session = UUID.randomUUID().toString();
        usersBySession.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return ACCEPTED;
    }

    private String sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return usersBySession.get(pair[1]);
                }
            }
        }
        return null;
    }

    private boolean hasRoleAndDomain(String user, String role, String domain) {
        String prefix = "user." + user + ".";
        return list(data.getProperty(prefix + "roles")).contains(role)
                && list(data.getProperty(prefix + "role." + role + ".domains")).contains(domain);
    }

    private static List<String> list(String value) {
        return value == null ? Collections.<String>emptyList() : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }

    /**
     * @return the entries whose keys start with the prefix, without it
     */
    private Properties subset(String prefix) {
        Properties subset = new Properties();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                subset.setProperty(key.substring(prefix.length()), data.getProperty(key));
            }
        }
        return subset;
    }

    private static String text(Properties properties) throws IOException {
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }
}
