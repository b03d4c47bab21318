/*
 * Checks certificate validation by loading DER test certificates from files, validating them at a
 * fixed date and reading back the text the utility builds for those it finds invalid. The utility
 * keeps the outcome of the last validation, so getInvalidCertificates, isCertificatesValid and
 * getRawCertificateData are read after validateCertificates and before the next run. Further tests
 * cover the HTML form of that text and the comparison with certificates accepted earlier.
 */
package selveria.cfmu.chmi.task.cua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The test certificates are valid from 2026-12-01 for ten years; server and unknown-subject are signed
 * by the test CA, "GlobalSign Root CA".
 */
public class CertificateUtilTest {

    /**
     * A date inside the validity period of every test certificate, so only issuer and subject
     * problems show; GregorianCalendar months start at 0, so 0 is January.
     */
    private static final Date NOW = new GregorianCalendar(2030, 0, 1).getTime();

    private static Certificate load(String name) throws Exception {
        try (InputStream in = new FileInputStream("src/test/resources/certs/" + name + ".der")) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Validates the named certificates in the given order at the given date and returns that run's
     * invalid-certificate text.
     */
    private static String invalid(Date date, String... names) throws Exception {
        Certificate[] certificates = new Certificate[names.length];
        for (int i = 0; i < names.length; i++) {
            certificates[i] = load(names[i]);
        }
        CertificateUtil.validateCertificates(certificates, date);
        return CertificateUtil.getInvalidCertificates();
    }

    @Test
    public void marksEachInvalidCertificate() throws Exception {
        // A server certificate followed by its CA gives empty text and a valid flag.
        assertEquals("", invalid(NOW, "server", "ca"));
        assertTrue(CertificateUtil.isCertificatesValid());

        String invalid = invalid(NOW, "unknown-issuer", "server", "unknown-subject");
        assertFalse(CertificateUtil.isCertificatesValid());
        // Each invalid certificate adds one Serial Number block, so splitting on it gives one
        // piece more than the count: here two, the unknown issuer and the unknown subject.
        assertEquals(2, invalid.split("Serial Number").length - 1);
        assertTrue(invalid.contains("Issuer: CN=www.nm.selveria.int,O=Unknown test issuer (Issuer invalid)\n"));
        assertTrue(invalid.contains("Subject: CN=unknown.example,O=CHMI test (Subject invalid)\n"));
        // Past or before the validity period, the same server certificate is marked expired or not
        // yet valid.
        assertTrue(invalid(new GregorianCalendar(2040, 0, 1).getTime(), "server").contains("(Certificate expired)\n"));
        assertTrue(invalid(new GregorianCalendar(2020, 0, 1).getTime(), "server").contains("(Certificate not yet valid)\n"));
    }

    @Test
    public void formatsTheInvalidCertificates() throws Exception {
        String invalid = invalid(NOW, "unknown-issuer", "unknown-subject");
        String raw = CertificateUtil.getRawCertificateData();
        // The raw data is the same text without the issuer and subject markers.
        assertEquals(invalid.replace(" (Issuer invalid)", "").replace(" (Subject invalid)", ""), raw);

        // The HTML form has a bold heading, br line breaks, a dashed separator between
        // certificates, and the markers in bold red.
        String html = CertificateUtil.getFormattedCertificateData(invalid);
        assertTrue(html.startsWith("<html><b>There is a problem with the server certificate(s)</b><br/><br/>Serial"));
        assertTrue(html.contains("Unknown test issuer <font color=red><b>(Issuer invalid)</b></font><br/>"));
        assertTrue(html.contains("<br/>------------------------------------------------------------------<br/>Serial"));
        assertTrue(html.endsWith("CHMI test <font color=red><b>(Subject invalid)</b></font><br/></html>"));
    }

    @Test
    public void comparesWithTheAcceptedCertificates() throws Exception {
        // accepted when it had expired, valid now
        invalid(new GregorianCalendar(2040, 0, 1).getTime(), "server");
        // The raw text of a certificate accepted while it had expired, as a stored preference
        // would hold it.
        String accepted = CertificateUtil.getRawCertificateData();

        String invalid = invalid(NOW, "server", "unknown-issuer");
        // At this date the server certificate is valid, so the invalid text names only the unknown
        // issuer; the accepted text does not cover it, so the comparison returns that same text.
        // Merging yields the current raw data, after which nothing is left unaccepted.
        assertEquals(invalid, CertificateUtil.validateAgainstPreferenceCertificates(accepted));
        String merged = CertificateUtil.mergePreferenceCertificates(accepted);
        assertEquals(CertificateUtil.getRawCertificateData(), merged);
        assertEquals("", CertificateUtil.validateAgainstPreferenceCertificates(merged));
    }
}
