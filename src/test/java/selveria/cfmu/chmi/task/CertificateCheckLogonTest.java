/*
 * Logs on over HTTPS to a gateway on port 443 through a local proxy that demands basic
 * credentials, with the proxy SSL check turned on. start sets the JVM key and trust stores and
 * starts the gateway. It then launches the proxy with a generated configuration and waits for its
 * port to accept connections before pointing chmi.proxyhost at it. The test answers the passcode
 * dialog, then a wrong and a right proxy login. It expects the certificate check to record the
 * gateway certificate's unknown issuer and the proxy to have opened two tunnels.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.task.cua.CertificateUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTPS gateway on port 443 (root), reached through tinyproxy, which wants credentials.
 */
public class CertificateCheckLogonTest extends LogonTestSupport {

    private static final File PROXY_LOG = new File("target/tinyproxy.log");
    private static Process proxy;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "src/test/resources/certs/unknown-issuer.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", "src/test/resources/certs/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 443 is below 1024, so binding it needs root, as the class comment says.
        port = 443;
        startGateway();
        // Replaces the http URL that startGateway just set with https on the default port, which
        // is 443.
        System.setProperty("chmi.webserver", "https://localhost");
        System.setProperty("chmi.proxysslcheck", "yes");

        int proxyPort;
        // Binding port 0 picks a free port, and the socket is closed right away so the proxy can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        File conf = new File("target/tinyproxy.conf");
        // The proxy listens and accepts only on loopback, allows CONNECT only to port 443, and
        // logs each established connection, which the test counts at the end.
        Files.write(conf.toPath(), Arrays.asList("Port " + proxyPort, "Listen 127.0.0.1", "Allow 127.0.0.1",
                "ConnectPort 443", "BasicAuth proxyuser proxypass", "LogLevel Connect"));
        proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(PROXY_LOG).start();
        // Polls up to 100 times at 100 ms, about ten seconds, before the setup fails.
        for (int i = 0; !listening(proxyPort); i++) {
            assertTrue(i < 100);
            Thread.sleep(100);
        }
        System.setProperty("chmi.proxyhost", "localhost:" + proxyPort);
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stop() {
        proxy.destroy();
    }

    @Test
    public void checksTheGatewayCertificatesThroughTheProxy() throws Exception {
        // The answers are consumed in order: the passcode dialog takes the first, and the two
        // proxy dialogs take the wrong login and then the right one.
        assertEquals("FINISHED_SUCCESS: null", logon(new Credentials("alice", "1111"),
                new Credentials("proxyuser", "wrong"), new Credentials("proxyuser", "proxypass")));
        // subList(2, 5) skips the first two recorded calls and checks the two proxy prompts
        // followed by the login success.
        assertEquals(Arrays.asList("showProxyPasswordDialog [Enter credentials for Tinyproxy proxy authentication., null, true]",
                "showProxyPasswordDialog [Access denied. Tinyproxy proxy credentials rejected. Try again., null, true]",
                "loginSucceeded"), calls.subList(2, 5));
        assertEquals("validateCertificates", calls.get(calls.size() - 1));
        assertTrue(CertificateUtil.getInvalidCertificates().contains(
                "Issuer: CN=www.nm.selveria.int,O=Unknown test issuer (Issuer invalid)\n"));
        // one tunnel for the gateway traffic, one for the certificate check
        assertEquals(2, Files.readAllLines(PROXY_LOG.toPath()).stream()
                .filter(line -> line.contains("Established connection to host \"localhost\"")).count());
    }
}
