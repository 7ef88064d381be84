/*
 * Turns trust service entries from a parsed TSL into TspProcessingContainter records and supplies
 * the shared JAXB context for the TSL schema. Each processTSPX509CertificateEntry overload appends
 * at most one record to the caller's list. The current-entry form parses the certificate bytes
 * itself and leaves the end date open; the history form takes a parsed certificate and an explicit
 * end date. Both hand off to buildEntry, and a certificate failing there is logged and left out
 * instead of thrown.
 */
package at.gv.egovernment.moa.sig.tsl.utils;

import at.gv.egovernment.moa.sig.tsl.engine.data.TspProcessingContainter;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.etsi.uri._02231.v2_.ExtensionsListType;
import org.etsi.uri._02231.v2_.InternationalNamesType;
import org.etsi.uri._02231.v2_.MultiLangNormStringType;
import org.etsi.uri._02231.v2_.ServiceHistoryInstanceType;
import org.etsi.uri._02231.v2_.TSPServiceInformationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

public class TspServiceParserUtils {

	private final static Logger log = LoggerFactory.getLogger(TspServiceParserUtils.class);

	/**
	 * Built lazily by getJAXBContext under the class lock, then reused by every later call.
	 */
	private static JAXBContext jaxbContext = null;

	/**
	 * One context for the TSL schema and its Qualifications extension.
	 */
	public static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(org.etsi.uri._02231.v2_.ObjectFactory.class,
					org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.ObjectFactory.class);
		}
		return jaxbContext;
	}

	/**
	 * The English name, else the first one, else the name of the provider.
	 */
	public static String getName(InternationalNamesType names, String defaultName) {
		// A missing names element and an empty name list both fall back to defaultName.
		if (names == null || names.getName().isEmpty()) {
			return defaultName;
		}
		for (MultiLangNormStringType el : names.getName()) {
			// The match is case-insensitive but exact, so EN matches while en-GB does not; for the
			// names de then en, the en value wins even though de comes first.
			if ("en".equalsIgnoreCase(el.getLang())) {
				return el.getValue();
			}
		}
		// Without an English entry, the first listed name is used, whatever its language.
		return names.getName().get(0).getValue();
	}

	public static String getTrustServiceName(TSPServiceInformationType tspServiceInfo, String countryCode, String tspName) {
		// A service with no names of its own takes the provider name passed as tspName.
		String name = getName(tspServiceInfo.getServiceName(), tspName);
		log.trace("Processing TrustService:" + name + " of " + tspName + " from " + countryCode);
		return name;
	}

	/**
	 * Current entry: its period starts at the service's status starting time and has no end.
	 */
	public static void processTSPX509CertificateEntry(List<TspProcessingContainter> result, byte[] encodedCertificate,
			TSPServiceInformationType tspServiceInfo, String countryCode, String tspName, String tsName) {
		try {
			// The end date stays null, leaving the current entry open-ended; the bytes are parsed
			// here, so a bad encoding raises CertificateException.
			result.add(buildEntry(new X509Certificate(encodedCertificate), toDate(tspServiceInfo.getStatusStartingTime()), null,
					tspServiceInfo.getServiceStatus(), tspServiceInfo.getServiceTypeIdentifier(), tspServiceInfo.getServiceInformationExtensions()));
		} catch (CertificateException | TslProcessingException e) {
			log.warn("TrustService:" + tsName + " of " + tspName + " from " + countryCode + " contains a NOT valid X509Certificate.", e);
		}
	}

	/**
	 * History entry: its period starts at the history's status starting time and ends at endDate.
	 */
	public static void processTSPX509CertificateEntry(List<TspProcessingContainter> result, X509Certificate certificate,
			ServiceHistoryInstanceType history, Date endDate, String countryCode, String tspName, String tsName) {
		try {
			// Here endDate comes from the caller and the certificate is already parsed, so only
			// buildEntry's failure needs catching.
			result.add(buildEntry(certificate, toDate(history.getStatusStartingTime()), endDate,
					history.getServiceStatus(), history.getServiceTypeIdentifier(), history.getServiceInformationExtensions()));
		} catch (TslProcessingException e) {
			log.warn("History of TrustService:" + tsName + " of " + tspName + " from " + countryCode + " contains a NOT valid X509Certificate.", e);
		}
	}

	private static TspProcessingContainter buildEntry(X509Certificate certificate, Date startDate, Date endDate,
			String status, String serviceType, ExtensionsListType extensions) throws TslProcessingException {
		try {
			String ski = null;
			// getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
			// unwrapped before SubjectKeyIdentifier parses the inner bytes; without the extension,
			// ski stays null.
			byte[] skiExtension = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			if (skiExtension != null) {
				ski = Util.toString(SubjectKeyIdentifier.getInstance(
						ASN1OctetString.getInstance(skiExtension).getOctets()).getKeyIdentifier(), "");
			}
			// Re-encodes the DN through Name into RFC 2253 form; the SHA-1 hash is then taken over
			// the UTF-8 bytes of that string, not over the DER-encoded name.
			String subjectDN = new Name(certificate.getSubjectDN().getName()).getRFC2253String();
			String subjectDNHash = Util.toString(MessageDigest.getInstance("SHA-1").digest(subjectDN.getBytes(StandardCharsets.UTF_8)), "");
			return new TspProcessingContainter(certificate, TslCertificateUtils.getFingerPrint(certificate), ski, subjectDN,
					subjectDNHash, startDate, endDate, status, serviceType, extensions);
		} catch (RFC2253NameParserException | NoSuchAlgorithmException | IllegalArgumentException e) {
			// IllegalArgumentException comes from the Bouncy Castle getInstance calls on a
			// malformed extension, while a fingerprint failure already arrives as
			// TslProcessingException and passes straight through.
			throw new TslProcessingException("Can not process X509Certificate.", e);
		}
	}

	private static Date toDate(XMLGregorianCalendar calendar) {
		// Keeps the instant of the XML time; a value without a zone offset is read in the JVM's
		// default zone.
		return calendar.toGregorianCalendar().getTime();
	}

}
