/*
 * Downloads TSLs, checks each XML signature and signer against configured trust anchors, imports
 * the trust service entries into the database and records every TSL in the pointer table as
 * succeeded or failed. An update runs processEUTSL first, which clears the pointer table, then
 * processNationalTSL for each returned pointer and for the pointers those return; the recorded-URL
 * check stops any TSL from being processed twice in one update. evaluate looks up each certificate
 * of a chain by fingerprint and derives the qualifiers for the end entity. All state shared
 * between calls lives in the database; every helper opens and closes its own connection.
 */
package at.gv.egovernment.moa.sig.tsl.engine;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult.TSLResultRow;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TSLSecurityException;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.utils.TslCertificateUtils;
import at.gv.egovernment.moa.sig.tsl.utils.TspServiceParserUtils;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.etsi.uri._01903.v1_3.ObjectIdentifierType;
import org.etsi.uri._02231.v2_.AnyType;
import org.etsi.uri._02231.v2_.DigitalIdentityListType;
import org.etsi.uri._02231.v2_.DigitalIdentityType;
import org.etsi.uri._02231.v2_.ExtensionType;
import org.etsi.uri._02231.v2_.ExtensionsListType;
import org.etsi.uri._02231.v2_.OtherTSLPointerType;
import org.etsi.uri._02231.v2_.TSPType;
import org.etsi.uri._02231.v2_.TrustStatusListType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.CriteriaListType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.KeyUsageBitType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.KeyUsageType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.PoliciesListType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.QualificationElementType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.QualificationsType;
import org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist.__.QualifierType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

/**
 * Downloads, verifies and imports TSLs, and evaluates certificates against the imported entries.
 */
public class TslEngine {

	private final static Logger log = LoggerFactory.getLogger(TslEngine.class);

	private static final String TSL_NAMESPACE = "http://uri.etsi.org/02231/v2#";
	private static final String TSL_MIMETYPE = "application/vnd.etsi.tsl+xml";
	private static final String EU_TERRITORY = "EU";
	/**
	 * Order follows the X.509 KeyUsage bit positions, digitalSignature as bit 0 up to decipherOnly
	 * as bit 8, so an index in this list addresses the same slot of the boolean array that
	 * getKeyUsage returns.
	 */
	private static final List<String> KEY_USAGE_BITS = Arrays.asList("digitalSignature", "nonRepudiation",
			"keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "crlSign", "encipherOnly", "decipherOnly");

	private final ITslConfiguration config;
	private final IDBService dbService;

	public TslEngine(ITslConfiguration config, IDBService dbService) {
		this.config = config;
		this.dbService = dbService;
	}

	/**
	 * Starts a new update: forgets the TSLs of the last one, then processes the EU TSL and returns
	 * its pointers to XML TSLs.
	 */
	public List<PointerToNationalTsl> processEUTSL() throws TslException {
		// Must run before the EU TSL is recorded; otherwise isRecorded would still find the TSLs
		// of the previous update and the EU TSL's pointers would be skipped.
		execute(OtherTSLPointer.CLEAN_UP);
		// The EU pointer carries no certificates, so its signer has to be among the files in the
		// EU trust anchor directory.
		PointerToNationalTsl euTsl = new PointerToNationalTsl(EU_TERRITORY, config.getEuTslUrl(),
				Collections.<java.security.cert.X509Certificate>emptyList());
		return getPointers(processTsl(euTsl, loadCertificates(config.getPathToTrustAnchorEU()),
				TSLSecurityException.Type.UNTRUSTED_TSL_SIGNER));
	}

	/**
	 * Processes a TSL that is not yet recorded by this update, and returns its pointers to XML TSLs
	 * that are not recorded either.
	 */
	public List<PointerToNationalTsl> processNationalTSL(PointerToNationalTsl pointer) throws TslException {
		// Pointers can repeat across TSLs, and two TSLs may point at each other; since processTsl
		// records a URL on failure too, a failed TSL is not retried within the same update either.
		if (isRecorded(pointer.getUrl().toString())) {
			log.debug("TSL from " + pointer.getUrl() + " is already processed.");
			return Collections.emptyList();
		}
		// Copied into a new list so adding the member state anchors leaves the pointer's list
		// unchanged; a national TSL is accepted if its signer is listed in the pointing TSL or in
		// the member state anchor directory.
		List<java.security.cert.X509Certificate> trustedSigners = new ArrayList<java.security.cert.X509Certificate>(pointer.getCertificates());
		trustedSigners.addAll(loadCertificates(config.getPathToTrustAnchorMS()));
		return getPointers(processTsl(pointer, trustedSigners, TSLSecurityException.Type.TSL_SIGNER_NOT_ON_EU_TSL));
	}

	/**
	 * Expects the end entity at index 0 followed by its issuers in chain order, and a non-empty
	 * list, since certificates.get(0) is read further down. One query per certificate by
	 * fingerprint, with the check time and now as parameters; the returned map keeps chain order.
	 */
	public LinkedHashMap<X509Certificate, ITslEvaluationResult> evaluate(TslConstants.X509Model chainModel,
			List<X509Certificate> certificates, Date signingTime, Date now) throws TslException {
		LinkedHashMap<X509Certificate, List<TSLResultRow>> rows = new LinkedHashMap<X509Certificate, List<TSLResultRow>>();
		SqlConnectionWrapper connection = dbService.connectToDatabase(AbstractDBService.MODE.READ_ONLY);
		try {
			PreparedStatement prep = connection.prepareStatement(DigitalIdContext.EVALUATE_CERT);
			for (int i = 0; i < certificates.size(); i++) {
				// chain model: an issuer is checked at the time it issued the certificate below it
				Date checkAt = (chainModel == TslConstants.X509Model.CHAIN && i > 0) ? certificates.get(i - 1).getNotBefore() : signingTime;
				// The one prepared statement is reused; each pass overwrites all three parameters
				// before executing.
				prep.setString(DigitalIdContext.EVALUATE_CERT_PARAM_FINGERPRINT, TslCertificateUtils.getFingerPrint(certificates.get(i)));
				prep.setDate(DigitalIdContext.EVALUATE_CERT_PARAM_CHECKAT, new java.sql.Date(checkAt.getTime()));
				prep.setDate(DigitalIdContext.EVALUATE_CERT_PARAM_NOW, new java.sql.Date(now.getTime()));
				List<TSLResultRow> certRows = new ArrayList<TSLResultRow>();
				try (ResultSet rs = prep.executeQuery()) {
					while (rs.next()) {
						certRows.add(new TSLResultRow(toURI(rs.getString(DigitalIdContext.COLS.sType.name())),
								unmarshalExtensions(rs.getBytes(DigitalIdContext.COLS.sExt.name()))));
					}
				}
				rows.put(certificates.get(i), certRows);
			}
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not evaluate certificates.", e);
		} finally {
			connection.closeConnection();
		}

		LinkedHashMap<X509Certificate, ITslEvaluationResult> result = new LinkedHashMap<X509Certificate, ITslEvaluationResult>();
		for (X509Certificate el : certificates) {
			// A certificate without matching rows maps to null rather than to an empty result.
			result.put(el, rows.get(el).isEmpty() ? null : new TSLEvaluationResult(rows.get(el)));
		}
		X509Certificate endEntity = certificates.get(0);
		// Qualifiers and service type come from the first row of the first certificate in chain
		// order that has any rows, and are evaluated against the end entity. Example: EE without
		// rows and CA1 with rows gives the end entity CA1's service type and the qualifiers of
		// CA1's extensions matched against EE. If no certificate has rows, the end entity stays
		// null.
		for (List<TSLResultRow> el : rows.values()) {
			if (!el.isEmpty()) {
				result.put(endEntity, new TSLResultRow.TSLEndEntityResult(rows.get(endEntity),
						evaluateQualifiers(el.get(0).getExtensions(), endEntity), el.get(0).getServiceTypeIdentifier()));
				break;
			}
		}
		return result;
	}

	public List<TSLProcessingResultElement> getCurrentTSLClientStatus() {
		List<TSLProcessingResultElement> result = new ArrayList<TSLProcessingResultElement>();
		// Errors are logged instead of thrown; the caller then gets the rows read so far, possibly
		// none.
		try {
			SqlConnectionWrapper connection = dbService.connectToDatabase(AbstractDBService.MODE.READ_ONLY);
			try (ResultSet rs = connection.createStatement().executeQuery(OtherTSLPointer.SELECT_ALL)) {
				while (rs.next()) {
					// The verified and processed columns are integers, only 1 counts as true.
					result.add(new TSLProcessingResultElement(rs.getString(OtherTSLPointer.COLS.territory.name()),
							rs.getString(OtherTSLPointer.COLS.tslLocationURL.name()),
							rs.getInt(OtherTSLPointer.COLS.verified.name()) == 1, rs.getInt(OtherTSLPointer.COLS.processed.name()) == 1));
				}
			} finally {
				connection.closeConnection();
			}
		} catch (SQLException | TslDatabaseException e) {
			log.error("Can not read TSL client status.", e);
		}
		return result;
	}

	/**
	 * Downloads, verifies and imports one TSL and records it, verified and processed or, on failure, not.
	 */
	private TrustStatusListType processTsl(PointerToNationalTsl pointer, List<java.security.cert.X509Certificate> trustedSigners,
			TSLSecurityException.Type untrustedSigner) throws TslException {
		// The TSL is recorded only after its import finishes; both failure paths record it with no
		// type and flag 0, so the status list shows the failure and the URL counts as processed
		// for this update.
		try {
			Document doc = verifySignature(download(pointer.getUrl()), trustedSigners, untrustedSigner);
			TrustStatusListType tsl = TspServiceParserUtils.getJAXBContext().createUnmarshaller()
					.unmarshal(doc, TrustStatusListType.class).getValue();
			importTrustServices(pointer, tsl);
			record(pointer, tsl.getSchemeInformation().getTSLType(), 1);
			return tsl;
		} catch (JAXBException e) {
			record(pointer, null, 0);
			throw new TslProcessingException("Can not parse TSL from " + pointer.getUrl(), e);
		} catch (TslException e) {
			record(pointer, null, 0);
			throw e;
		}
	}

	private void importTrustServices(PointerToNationalTsl pointer, TrustStatusListType tsl) throws TslException {
		// Runs DigitalIdContext.CLEAN_UP with this TSL's URL before any runner writes new entries
		// for it.
		execute(DigitalIdContext.CLEAN_UP, pointer.getUrl().toString());
		if (tsl.getTrustServiceProviderList() == null) {
			return;
		}
		// With multi-threaded import off the pool has one thread, so trust service providers are
		// imported one after the other in list order.
		ExecutorService pool = Executors.newFixedThreadPool(config.isMultiThreadedImportEnabled() ? Runtime.getRuntime().availableProcessors() : 1);
		for (TSPType tsp : tsl.getTrustServiceProviderList().getTrustServiceProvider()) {
			String tspName = TspServiceParserUtils.getName(tsp.getTSPInformation().getTSPName(), pointer.getCountryCode());
			pool.execute(new TrustServiceProcessingRunner(dbService, tsp, pointer, tspName));
		}
		// shutdown lets the queued runners finish; awaitTermination then blocks until all of them
		// end or one hour passes. An exception inside a runner started with execute does not reach
		// this method.
		pool.shutdown();
		try {
			pool.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TslProcessingException("Import of TSL from " + pointer.getUrl() + " was interrupted.", e);
		}
	}

	/**
	 * Returns pointers to TSLs in XML form that this update has not recorded yet. A pointer whose
	 * MimeType is missing or different is skipped, as is one with a bad URL or an unparsable
	 * certificate; the other pointers are still returned.
	 */
	private List<PointerToNationalTsl> getPointers(TrustStatusListType tsl) throws TslDatabaseException {
		List<PointerToNationalTsl> result = new ArrayList<PointerToNationalTsl>();
		if (tsl.getSchemeInformation().getPointersToOtherTSL() == null) {
			return result;
		}
		for (OtherTSLPointerType el : tsl.getSchemeInformation().getPointersToOtherTSL().getOtherTSLPointer()) {
			if (!TSL_MIMETYPE.equals(getOtherInformation(el, "MimeType")) || isRecorded(el.getTSLLocation())) {
				continue;
			}
			List<java.security.cert.X509Certificate> certificates = new ArrayList<java.security.cert.X509Certificate>();
			try {
				if (el.getServiceDigitalIdentities() != null) {
					for (DigitalIdentityListType ids : el.getServiceDigitalIdentities().getServiceDigitalIdentity()) {
						for (DigitalIdentityType id : ids.getDigitalId()) {
							if (id.getX509Certificate() != null) {
								certificates.add(parseCertificate(new ByteArrayInputStream(id.getX509Certificate())));
							}
						}
					}
				}
				result.add(new PointerToNationalTsl(getOtherInformation(el, "SchemeTerritory"), new URL(el.getTSLLocation()), certificates));
			} catch (MalformedURLException | CertificateException e) {
				log.warn("Pointer to TSL " + el.getTSLLocation() + " is skipped. Reason:" + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns the first OtherInformation entry with the given local name, whether JAXB bound it to
	 * a typed element or left it as a DOM Element; null when none matches, which getPointers
	 * treats as a wrong MimeType.
	 */
	private static String getOtherInformation(OtherTSLPointerType pointer, String name) {
		if (pointer.getAdditionalInformation() != null) {
			for (Object info : pointer.getAdditionalInformation().getTextualInformationOrOtherInformation()) {
				if (info instanceof AnyType) {
					for (Object el : ((AnyType) info).getContent()) {
						if (el instanceof JAXBElement && name.equals(((JAXBElement<?>) el).getName().getLocalPart())) {
							return String.valueOf(((JAXBElement<?>) el).getValue());
						} else if (el instanceof Element && name.equals(((Element) el).getLocalName())) {
							return ((Element) el).getTextContent().trim();
						}
					}
				}
			}
		}
		return null;
	}

	private byte[] download(URL url) throws TslProcessingException {
		log.debug("Download TSL from " + url);
		try {
			URLConnection connection = url.openConnection();
			// Both timeouts are passed to URLConnection in milliseconds; the whole body is then
			// read into memory.
			connection.setConnectTimeout(config.getNetworkConnectionTimeout());
			connection.setReadTimeout(config.getNetworkReadTimeout());
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			throw new TslProcessingException("Can not download TSL from " + url, e);
		}
	}

	/**
	 * Parses a TSL and checks its enveloped signature as TS 119 612 B.6 demands, and its signer.
	 * Returns the verified document.
	 */
	private static Document verifySignature(byte[] tslBytes, List<java.security.cert.X509Certificate> trustedSigners,
			TSLSecurityException.Type untrustedSigner) throws TslProcessingException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Refuses a DOCTYPE, so the TSL cannot define entities or an internal subset before
			// the signature is checked.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(tslBytes));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new TslProcessingException("Can not parse TSL.", e);
		}
		Element root = doc.getDocumentElement();
		if (!TSL_NAMESPACE.equals(root.getNamespaceURI()) || !"TrustServiceStatusList".equals(root.getLocalName())) {
			throw new TSLSecurityException(TSLSecurityException.Type.IS_TSL_ROOT);
		}
		Element signatureElement = null;
		// Looks only at direct children of the root; if several Signature elements are present,
		// the last one is used.
		for (Node el = root.getFirstChild(); el != null; el = el.getNextSibling()) {
			if (el instanceof Element && XMLSignature.XMLNS.equals(el.getNamespaceURI()) && "Signature".equals(el.getLocalName())) {
				signatureElement = (Element) el;
			}
		}
		if (signatureElement == null) {
			throw new TSLSecurityException(TSLSecurityException.Type.NO_TSL_SIGNATURE);
		}
		// Registers Id as an ID attribute so a reference such as "#tsl-1" resolves to the root
		// element during validation.
		if (root.hasAttribute("Id")) {
			root.setIdAttribute("Id", true);
		}

		try {
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(signatureElement));
			List<?> references = signature.getSignedInfo().getReferences();
			// Exactly one reference is allowed, pointing either to the whole document with an
			// empty URI or to the root through its Id.
			String uri = references.size() == 1 ? ((Reference) references.get(0)).getURI() : null;
			if (uri == null || !(uri.isEmpty() || uri.equals("#" + root.getAttribute("Id")))) {
				throw new TSLSecurityException(TSLSecurityException.Type.NON_CONFORMANT_REFERENCE_IN_TSL_SIGNATURE);
			}
			List<?> transforms = ((Reference) references.get(0)).getTransforms();
			// Exactly two transforms in fixed order: enveloped signature first, exclusive
			// canonicalization second.
			if (transforms.size() != 2) {
				throw new TSLSecurityException(TSLSecurityException.Type.NON_CONFORMANT_TRANSFORMS_IN_TSL_SIGNATURE);
			}
			if (!Transform.ENVELOPED.equals(((Transform) transforms.get(0)).getAlgorithm())) {
				throw new TSLSecurityException(TSLSecurityException.Type.NON_CONFORMANT_TRANSFORM_IN_TSL_SIGNATURE);
			}
			if (!CanonicalizationMethod.EXCLUSIVE.equals(((Transform) transforms.get(1)).getAlgorithm())) {
				throw new TSLSecurityException(TSLSecurityException.Type.NON_CONFORMANT_C14N_IN_TSL_SIGNATURE);
			}
			if (!CanonicalizationMethod.EXCLUSIVE.equals(signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm())) {
				throw new TSLSecurityException(TSLSecurityException.Type.NON_CONFORMANT_C14N_IN_CANONICALIZATION_METHOD);
			}

			if (signature.getKeyInfo() == null) {
				throw new TSLSecurityException(TSLSecurityException.Type.NO_TSL_SIGNER);
			}
			// Only X509Certificate entries of X509Data count; exactly one is required, so the key
			// used to validate is unambiguous.
			List<java.security.cert.X509Certificate> signers = new ArrayList<java.security.cert.X509Certificate>();
			for (Object keyInfo : signature.getKeyInfo().getContent()) {
				if (keyInfo instanceof X509Data) {
					for (Object el : ((X509Data) keyInfo).getContent()) {
						if (el instanceof java.security.cert.X509Certificate) {
							signers.add((java.security.cert.X509Certificate) el);
						}
					}
				}
			}
			if (signers.isEmpty()) {
				throw new TSLSecurityException(TSLSecurityException.Type.MISSING_INFO_ON_TSL_SIGNER);
			}
			if (signers.size() > 1) {
				throw new TSLSecurityException(TSLSecurityException.Type.AMBIGUOUS_KEY_INFO);
			}

			// The signature is validated with the embedded certificate's key first; trust is
			// checked afterwards by equality with a trusted signer, which for X.509 certificates
			// compares their encoded forms.
			if (!signature.validate(new DOMValidateContext(signers.get(0).getPublicKey(), signatureElement))) {
				throw new TSLSecurityException(TSLSecurityException.Type.ERRORS_IN_TSL_SIGNATURE);
			}
			if (!trustedSigners.contains(signers.get(0))) {
				throw new TSLSecurityException(untrustedSigner);
			}
			return doc;
		} catch (MarshalException | XMLSignatureException e) {
			throw new TSLSecurityException(TSLSecurityException.Type.ERRORS_IN_TSL_SIGNATURE, e);
		}
	}

	/**
	 * Trust anchors: every certificate file of the directory. A missing directory gives none.
	 */
	private static List<java.security.cert.X509Certificate> loadCertificates(String directory) {
		List<java.security.cert.X509Certificate> result = new ArrayList<java.security.cert.X509Certificate>();
		File[] files = new File(directory).listFiles();
		// listFiles returns null for a missing path or one that is not a directory; that case
		// gives an empty anchor list and a warning instead of an error.
		if (files == null) {
			log.warn("No trust anchors found in " + directory);
			return result;
		}
		for (File el : files) {
			// Each file is parsed on its own; an unreadable file or subdirectory is skipped
			// without stopping the others.
			try (InputStream in = new FileInputStream(el)) {
				result.add(parseCertificate(in));
			} catch (IOException | CertificateException e) {
				log.warn("Trust anchor " + el + " is not a X509 certificate and is skipped.");
			}
		}
		return result;
	}

	private static java.security.cert.X509Certificate parseCertificate(InputStream in) throws CertificateException {
		return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	/**
	 * Qualifier URIs of every QualificationElement whose CriteriaList matches the certificate.
	 */
	private static List<URI> evaluateQualifiers(ExtensionsListType extensions, X509Certificate certificate) throws TslProcessingException {
		// Qualifiers follow TSL order and may repeat when several qualification elements match; no
		// extensions give an empty list.
		List<URI> result = new ArrayList<URI>();
		if (extensions == null) {
			return result;
		}
		for (ExtensionType extension : extensions.getExtension()) {
			for (Object el : extension.getContent()) {
				if (el instanceof JAXBElement && ((JAXBElement<?>) el).getValue() instanceof QualificationsType) {
					for (QualificationElementType qualification : ((QualificationsType) ((JAXBElement<?>) el).getValue()).getQualificationElement()) {
						if (matches(qualification.getCriteriaList(), certificate)) {
							for (QualifierType qualifier : qualification.getQualifiers().getQualifier()) {
								result.add(toURI(qualifier.getUri()));
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each KeyUsage, PolicySet and nested CriteriaList adds one boolean to results. assert
	 * atLeastOne needs any true, none needs no true, and any other value, including a missing one,
	 * needs no false. With no criteria at all, atLeastOne gives false while the others give true.
	 */
	private static boolean matches(CriteriaListType criteria, X509Certificate certificate) throws TslProcessingException {
		List<Boolean> results = new ArrayList<Boolean>();
		boolean[] keyUsage = certificate.getKeyUsage();
		for (KeyUsageType el : criteria.getKeyUsage()) {
			boolean match = true;
			for (KeyUsageBitType bit : el.getKeyUsageBit()) {
				int index = KEY_USAGE_BITS.indexOf(bit.getName());
				// A certificate without the KeyUsage extension counts every bit as unset. Example:
				// nonRepudiation=true against key usage [false, true, ...] looks up index 1 and
				// matches.
				match &= bit.isValue() == (keyUsage != null && index < keyUsage.length && keyUsage[index]);
			}
			results.add(match);
		}
		List<String> policies = getPolicies(certificate);
		for (PoliciesListType el : criteria.getPolicySet()) {
			boolean match = true;
			for (ObjectIdentifierType policy : el.getPolicyIdentifier()) {
				// TSL policy identifiers may carry the urn:oid: prefix while the certificate
				// yields dotted OIDs, e.g. urn:oid:1.2.3 is compared as 1.2.3. All identifiers of
				// a set must be present.
				match &= policies.contains(policy.getIdentifier().getValue().trim().replaceFirst("^urn:oid:", ""));
			}
			results.add(match);
		}
		for (CriteriaListType el : criteria.getCriteriaList()) {
			results.add(matches(el, certificate));
		}
		if ("atLeastOne".equals(criteria.getAssert())) {
			return results.contains(true);
		} else if ("none".equals(criteria.getAssert())) {
			return !results.contains(true);
		}
		return !results.contains(false);
	}

	private static List<String> getPolicies(X509Certificate certificate) throws TslProcessingException {
		List<String> result = new ArrayList<String>();
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, which is
		// unwrapped before the policies are parsed. A missing extension gives an empty list, so
		// any PolicySet with identifiers fails.
		byte[] extension = certificate.getExtensionValue(Extension.certificatePolicies.getId());
		if (extension != null) {
			try {
				for (PolicyInformation el : CertificatePolicies.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getPolicyInformation()) {
					result.add(el.getPolicyIdentifier().getId());
				}
			} catch (IllegalArgumentException e) {
				throw new TslProcessingException("Can not read certificate policies.", e);
			}
		}
		return result;
	}

	/**
	 * Reverse of SQLiteDBService.marshal; the declared type comes from BLOB_DEF for the sExt
	 * column, and a NULL column gives null.
	 */
	private static ExtensionsListType unmarshalExtensions(byte[] extensions) throws TslProcessingException {
		if (extensions == null) {
			return null;
		}
		try {
			return (ExtensionsListType) TspServiceParserUtils.getJAXBContext().createUnmarshaller().unmarshal(new StreamSource(
					new ByteArrayInputStream(extensions)), DigitalIdContext.BLOB_DEF.get(DigitalIdContext.COLS.sExt)).getValue();
		} catch (JAXBException e) {
			throw new TslProcessingException("Can not read service extensions.", e);
		}
	}

	private static URI toURI(String uri) throws TslProcessingException {
		try {
			// Surrounding whitespace is trimmed before parsing; null stays null.
			return uri == null ? null : new URI(uri.trim());
		} catch (java.net.URISyntaxException e) {
			throw new TslProcessingException("Not a valid URI: " + uri, e);
		}
	}

	/**
	 * True when the pointer table already holds a row for this download URL; opens a read-only
	 * connection for each call.
	 */
	private boolean isRecorded(String url) throws TslDatabaseException {
		SqlConnectionWrapper connection = dbService.connectToDatabase(AbstractDBService.MODE.READ_ONLY);
		try {
			PreparedStatement prep = connection.prepareStatement(OtherTSLPointer.SELECT_BY_DOWNLOADURL);
			prep.setString(1, url);
			try (ResultSet rs = prep.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not read TSL pointers.", e);
		} finally {
			connection.closeConnection();
		}
	}

	/**
	 * One flag fills both the verified and the processed parameter, so a TSL is recorded as both
	 * or neither; the URL fills two parameters of OtherTSLPointer.INSERT.
	 */
	private void record(PointerToNationalTsl pointer, String tslType, int verifiedAndProcessed) throws TslDatabaseException {
		String url = pointer.getUrl().toString();
		execute(OtherTSLPointer.INSERT, url, tslType, TSL_MIMETYPE, pointer.getCountryCode(), url,
				verifiedAndProcessed, verifiedAndProcessed);
	}

	/**
	 * Binds params to the statement's placeholders in order, starting at 1, and uses its own
	 * auto-commit connection, so each call is committed on its own.
	 */
	private void execute(String sql, Object... params) throws TslDatabaseException {
		SqlConnectionWrapper connection = dbService.connectToDatabase(AbstractDBService.MODE.AUTO_COMMIT_ON);
		try {
			PreparedStatement prep = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				prep.setObject(i + 1, params[i]);
			}
			prep.executeUpdate();
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not execute SQL statement.", e);
		} finally {
			connection.closeConnection();
		}
	}

}
