/*
 * Sorts the X.509 certificates of a chain into accepted and rejected groups and keeps a text
 * summary of each group in two static strings. A certificate is accepted only if its issuer common
 * name is in a fixed list, the reference date lies in its validity period, and its subject common
 * name is in a second list. validateCertificates must run first, because every other public method
 * reads the strings it stores, and all callers share them. Each summary entry has five text lines,
 * and a failed check adds a parenthesised marker to its line. The preference methods compare
 * entries with the markers removed against a stored string in the same format, and
 * getFormattedCertificateData renders entries as HTML.
 */
package selveria.cfmu.chmi.task.cua;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Utility class to handle certificates data. The class holds static string
 * members to collect valid and invalid certificates. The validity is evaluated
 * by comparing predefined certificate properties with the actual certificate.
 */

public class CertificateUtil {

	/**
	 * Entries of the certificates that failed a check in the last validateCertificates call. It
	 * stays empty when none failed, and isCertificatesValid depends on that.
	 */
	private static String invalidCertificates = "";

	/**
	 * Entries of the certificates that passed every check in the last validateCertificates call,
	 * in the same format as the invalid ones.
	 */
	private static String validCertificates = "";

	/**
	 * Every split in this class uses this text followed by a newline, so entries must always be
	 * joined in exactly that form.
	 */
	private static final String CERTIFICATE_SEPARATOR = "------------------------------------------------------------------"; 

	/**
	 * The marker texts are written by extractCertificateInfo, highlighted by formatCertificateInfo
	 * and removed by extractRawCertificateInfo, so all three must keep using these same constants.
	 */
	private static final String ISSUER_INVALID = "Issuer invalid";

	private static final String CERT_EXPIRED = "Certificate expired";
	
	private static final String CERT_NOTYET_VALID = "Certificate not yet valid";

	private static final String SUBJECT_INVALID = "Subject invalid";

	/**
	 * Compared by exact string equality with the issuer common name returned by getCN; case and
	 * spacing must match.
	 */
	private static final List<String> ISSUER_CNS = Arrays.asList(new String[] { "GlobalSign", "GlobalSign Root CA",
			"GlobalSign Organization Validation CA - G2", "GlobalSign Organization Validation CA - SHA256 - G2",
			"GlobalSign ECC OV SSL CA 2018" });

	/**
	 * Matched by exact equality like the issuer list, so the wildcard entry matches only a common
	 * name that is literally that text, not as a pattern.
	 */
	private static final List<String> SUBJECT_CNS = Arrays.asList(new String[] { "GlobalSign", "GlobalSign Root CA",
			"GlobalSign Organization Validation CA - G2", "GlobalSign Organization Validation CA - SHA256 - G2",
			"GlobalSign ECC OV SSL CA 2018", "www.nm.selveria.int", "www.testa.nm.selveria.int",
			"www.nmvp.nm.selveria.int", "www.public.nm.selveria.int", "www.public.testa.nm.selveria.int",
			"www.testx.nm.selveria.int", "www.public.testx.nm.selveria.int", "pwbsprb.nm.selveria.int",
			"pwbsprb.public.nm.selveria.int", "www.test1.nm.selveria.int", "pwbsot5.nm.selveria.int",
			"pwbsot6.nm.selveria.int", "*.nm.selveria.int"});

	/**
	 * Each call replaces both stored strings, so earlier results are lost. Certificates that are
	 * not X509Certificate instances are skipped and appear in neither group.
	 */
	public static void validateCertificates(Certificate[] certificates, Date refDate) {

		StringBuffer invalidCertDataBuffer = new StringBuffer();
		StringBuffer validCertDataBuffer = new StringBuffer();
		
		for (Certificate cert : certificates) {

			if (cert instanceof X509Certificate) {

				X509Certificate x509Cert = (X509Certificate) cert;

				if (!certificateValid(x509Cert, refDate)) {

					// The separator goes between entries, never before the first, so a single
					// entry has no separator.
					if (invalidCertDataBuffer.length() > 0) {

						invalidCertDataBuffer.append(CERTIFICATE_SEPARATOR + "\n");
					}

					invalidCertDataBuffer.append(extractCertificateInfo(x509Cert, refDate));

				} else {

					if (validCertDataBuffer.length() > 0) {
						validCertDataBuffer.append(CERTIFICATE_SEPARATOR + "\n");						
					}

					validCertDataBuffer.append(extractCertificateInfo(x509Cert, refDate));				
				}
			}
		}

		// Assigned only after the loop, so the stored strings change together once the whole chain
		// is classified.
		invalidCertificates = invalidCertDataBuffer.toString();
		validCertificates = validCertDataBuffer.toString();
	}

	/**
	 * Builds a new preference string from the union of the stored entries and the current invalid
	 * entries, then drops every entry that shares its Issuer line or its Subject line with a
	 * currently valid certificate. The HashSet removes duplicates, and the output follows the
	 * set's iteration order, not the input order.
	 */
	public static String mergePreferenceCertificates(String preferenceCertificates) {
		
		List<String> preferenceCertList = Arrays.asList(preferenceCertificates.split(CERTIFICATE_SEPARATOR + "\n"));

		String[] invalidCertArray = invalidCertificates.split(CERTIFICATE_SEPARATOR + "\n");
		String[] validCertArray = validCertificates.split(CERTIFICATE_SEPARATOR + "\n");

		Set<String> mergedCertificates = new HashSet<String>();
		
		StringBuffer preferenceCertBuffer = new StringBuffer();

		// Markers are removed so that an invalid certificate compares equal to the same entry
		// stored earlier, whichever checks it failed at this date.
		for (String cert : invalidCertArray) {
			mergedCertificates.add(extractRawCertificateInfo(cert));
		}

		mergedCertificates.addAll(preferenceCertList);

		List<String> validIssuers = new ArrayList<String>();
		List<String> validSubjects = new ArrayList<String>();
		
		for (String cert : validCertArray) {

			String issuer = getIssuer(cert);
			if (issuer != null) {
				validIssuers.add(issuer);				
			}
			
			String subject = getSubject(cert);
			if (subject != null) {
				validSubjects.add(subject);			
			}
		}

		// Removals are collected first and applied afterwards, because removing from the HashSet
		// inside the for-each over it would throw ConcurrentModificationException.
		List<String> certToRemove = new ArrayList<String>();
		
		for (String cert : mergedCertificates) {
			
			// Example: a stored entry whose line is "Issuer: CN=A,O=B" is dropped when a valid
			// certificate has the same Issuer line, even if the subjects differ. An entry without
			// an Issuer line yields null, which no list contains, so that test gives -1.
			if (validIssuers.indexOf(getIssuer(cert)) != -1 || validSubjects.indexOf(getSubject(cert)) != -1) {						
				certToRemove.add(cert);
			}		
		}
		
		for (String cert : certToRemove) {			
			mergedCertificates.remove(cert);
		}
		
		for (String cert : mergedCertificates) {

			if (preferenceCertBuffer.length() > 0) {
				preferenceCertBuffer.append(CERTIFICATE_SEPARATOR + "\n");
			}

			preferenceCertBuffer.append(cert);
		}

		return preferenceCertBuffer.toString();
	}
	
	/**
	 * Returns the invalid entries, markers kept, whose marker-free form is missing from the
	 * preference string. An empty result means every invalid certificate was found there.
	 */
	public static String validateAgainstPreferenceCertificates(String preferenceCertificates) {
		
		List<String> preferenceCertList = Arrays.asList(preferenceCertificates.split(CERTIFICATE_SEPARATOR + "\n"));

		String[] invalidCertArray = invalidCertificates.split(CERTIFICATE_SEPARATOR + "\n");

		StringBuffer invalidCertBuffer = new StringBuffer();
		
		for (String cert : invalidCertArray) {

			String rawCertificate = extractRawCertificateInfo(cert);

			// The whole entry must match, so any difference in serial number, dates or names
			// counts as not found.
			if ( preferenceCertList.indexOf(rawCertificate) == -1) {

				if (invalidCertBuffer.length() > 0) {

					invalidCertBuffer.append(CERTIFICATE_SEPARATOR + "\n");
				}
			
				invalidCertBuffer.append(cert);
			}
		}

		return invalidCertBuffer.toString();
	}

	/**
	 * Runs the checks in the order issuer, dates, subject, and the first failing check returns
	 * false. extractCertificateInfo repeats the same tests to choose its markers.
	 */
	private static boolean certificateValid(X509Certificate cert, Date refDate) {

		X500Principal issuerPrincipal = cert.getIssuerX500Principal();

		if (ISSUER_CNS.indexOf(getCN(issuerPrincipal.getName())) == -1) {
			return false;
		}

		try {
			cert.checkValidity(refDate);

		} catch (CertificateExpiredException ex) {
			return false;

		} catch (CertificateNotYetValidException ex) {
			return false;
		}

		X500Principal subjectPrincipal = cert.getSubjectX500Principal();

		if (SUBJECT_CNS.indexOf(getCN(subjectPrincipal.getName())) == -1) {
			return false;
		}
		

		return true;
	}

	/**
	 * Takes the text after the first "CN=" up to the next comma or the end of the name. Example:
	 * "CN=Root CA,O=Org,C=BE" gives "Root CA".
	 */
	private static String getCN(String name) {

		int startIndex = name.indexOf("CN=") + 3;
		int endIndex = name.indexOf(",", startIndex);

		endIndex = endIndex != -1 ? endIndex : name.length();

		return name.substring(startIndex, endIndex);
	}

	/**
	 * Returns the first line that starts with "Issuer: ", keeping that prefix and dropping the
	 * invalid marker, or null when no such line exists. The prefix is kept, so only values
	 * produced the same way can be compared.
	 */
	private static String getIssuer(String certInfo) {

		String[] certLines = certInfo.split("\n");

		String issuer = null;

		for (String line : certLines) {
			
			if (line.indexOf("Issuer: ") == 0) {
				
				issuer = line;
				break;
			}
		}

		if (issuer != null) {
			
			int invalidIndex = issuer.indexOf(" (" + ISSUER_INVALID + ")");
			if (invalidIndex != -1) {
				issuer = issuer.substring(0, invalidIndex);				
			}		
			
			return issuer.replaceAll("\n", "");
		}

		return null;
	}

	private static String getSubject(String certInfo) {
		
		String[] certLines = certInfo.split("\n");

		String subject = null;

		for (String line : certLines) {
			
			if (line.indexOf("Subject: ") == 0) {
				
				subject = line;
				break;
			}
		}

		if (subject != null) {
			
			int invalidIndex = subject.indexOf(" (" + SUBJECT_INVALID + ")");
			if (invalidIndex != -1) {
				subject = subject.substring(0, invalidIndex);				
			}					
			
			return subject.replaceAll("\n", "");
		}

		return null;
	}
	
	/**
	 * Builds one entry of five newline-terminated lines, so a following separator starts on a new
	 * line. Dates come from Date.toString and names from X500Principal.getName.
	 */
	private static String extractCertificateInfo(X509Certificate cert, Date refDate) {
		
		StringBuffer certificateInfo = new StringBuffer();

		certificateInfo.append("Serial Number: " + cert.getSerialNumber() + ", Version: " + cert.getVersion() + "\n");

		X500Principal issuerPrincipal = cert.getIssuerX500Principal();
		certificateInfo.append("Issuer: " + issuerPrincipal.getName());
		if (ISSUER_CNS.indexOf(getCN(issuerPrincipal.getName())) == -1) {
			certificateInfo.append(" (" + ISSUER_INVALID + ")");
		}
		certificateInfo.append("\n");

		boolean certExpired = false;
		boolean certNotYetValid = false;
		// With a null date neither date marker is added, and both flags stay false.
		if (refDate != null) {
			try {
				cert.checkValidity(refDate);
			} catch (CertificateExpiredException ex) {
				certExpired = true;
			} catch (CertificateNotYetValidException ex) {
				certNotYetValid = true;
		}
		}

		certificateInfo.append("Valid not before: " + cert.getNotBefore());
		if (certNotYetValid) {
			certificateInfo.append(" (" + CERT_NOTYET_VALID + ")");
		}
		certificateInfo.append("\n");

		certificateInfo.append("Valid not after: " + cert.getNotAfter());
		if (certExpired) {
			certificateInfo.append(" (" + CERT_EXPIRED + ")");
		}
		certificateInfo.append("\n");

		X500Principal subjectPrincipal = cert.getSubjectX500Principal();
		certificateInfo.append("Subject: " + subjectPrincipal.getName());
		if (SUBJECT_CNS.indexOf(getCN(subjectPrincipal.getName())) == -1) {
			certificateInfo.append(" (" + SUBJECT_INVALID + ")");
		}
		certificateInfo.append("\n");

		return certificateInfo.toString();
	}

	/**
	 * Also true before any validateCertificates call, since the string starts empty.
	 */
	public static boolean isCertificatesValid() {

		return invalidCertificates.isEmpty();
	}

	public static String getInvalidCertificates() {

		return invalidCertificates;
	}

	/**
	 * Gives the invalid entries with markers removed and joined again with the separator. This is
	 * the form the preference methods compare.
	 */
	public static String getRawCertificateData() {
		
		String[] certArray = invalidCertificates.split(CERTIFICATE_SEPARATOR + "\n");

		StringBuffer rawDataBuffer = new StringBuffer();

		for (String certInfo : certArray) {

			if (rawDataBuffer.length() > 0) {
				rawDataBuffer.append(CERTIFICATE_SEPARATOR + "\n");
			}

			rawDataBuffer.append(extractRawCertificateInfo(certInfo));
		}

		return rawDataBuffer.toString();
	}

	/**
	 * Wraps all entries in one html element under a heading, and writes each separator followed by
	 * "<br/>" instead of a newline.
	 */
	public static String getFormattedCertificateData(String certificateData) {

		String[] certArray = certificateData.split(CERTIFICATE_SEPARATOR + "\n");

		StringBuffer formattedDataBuffer = new StringBuffer();

		int certCount = 0;
		if (certArray.length > 0) {

			formattedDataBuffer.append("<html>");
			formattedDataBuffer.append("<b>There is a problem with the server certificate(s)</b><br/><br/>");			
			
			for (String certInfo : certArray) {

				if (certCount > 0) {
					formattedDataBuffer.append(CERTIFICATE_SEPARATOR + "<br/>");
				}

				formattedDataBuffer.append(formatCertificateInfo(certInfo));
				certCount++;
			}

			formattedDataBuffer.append("</html>");
		}

		return formattedDataBuffer.toString();
	}

	/**
	 * Ends each line with "<br/>". Each marker sits on its own line, so at most one is highlighted
	 * per line, from its opening parenthesis to the end of the line. Example: "Issuer: CN=A
	 * (Issuer invalid)" becomes "Issuer: CN=A " followed by the red bold "(Issuer invalid)".
	 */
	private static String formatCertificateInfo(String certInfo) {

		String[] lines = certInfo.split("\n");

		StringBuffer buffer = new StringBuffer();

		for (String str : lines) {

			String pattern = "";

			if (str.indexOf(ISSUER_INVALID) != -1) {
				pattern = ISSUER_INVALID;
			} else if (str.indexOf(CERT_EXPIRED) != -1) {
				pattern = CERT_EXPIRED;
			} else if (str.indexOf(CERT_NOTYET_VALID) != -1) {
				pattern = CERT_NOTYET_VALID;				
			} else if (str.indexOf(SUBJECT_INVALID) != -1) {
				pattern = SUBJECT_INVALID;
			}
			
			if (!pattern.isEmpty()) {

				int patternIndex = str.indexOf("(" + pattern + ")");

				buffer.append(str.substring(0, patternIndex));
				buffer.append("<font color=red><b>" + str.substring(patternIndex) + "</b></font>");

			} else {
				buffer.append(str);
			}

			buffer.append("<br/>");
		}

		return buffer.toString();
	}

	private static String extractRawCertificateInfo(String certInfo) {
		
		// Each marker is removed on its own; the line break after it stays.
		certInfo = certInfo.replace(" (" + ISSUER_INVALID + ")", "");
		certInfo = certInfo.replace(" (" + CERT_EXPIRED + ")", "");
		certInfo = certInfo.replace(" (" + CERT_NOTYET_VALID + ")", "");				
		certInfo = certInfo.replace(" (" + SUBJECT_INVALID + ")", "");

		return certInfo;		
	}
}
