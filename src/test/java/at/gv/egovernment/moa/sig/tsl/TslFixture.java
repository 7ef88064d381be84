/*
 * Builds everything a TSL update test needs: EC keys and X.509 certificates, TSL XML assembled
 * from string pieces, enveloped XML signatures, a small HTTP server for the signed bytes, and a
 * working directory holding the EU trust anchor. A test calls cred for each party and nests info
 * inside service inside tsl. It adds pointer output to the parent list and signs each list. It
 * then puts the bytes into Server.docs under a path and passes Server.url of the parent list to
 * config.
 */
package at.gv.egovernment.moa.sig.tsl;

import at.gv.egovernment.moa.sig.tsl.config.TslConfigurationImpl;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Makes certificates and signed TSLs, and serves them from 127.0.0.1.
 */
public class TslFixture {

	/**
	 * Namespace of the Qualifications extension; info binds the q prefix to it.
	 */
	public static final String SIE = "http://uri.etsi.org/TrstSvc/SvcInfoExt/eSigDir-1999-93-EC-TrustedList/#";
	/**
	 * Every service written by info gets this status.
	 */
	public static final String GRANTED = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
	public static final String CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";

	/**
	 * Pairs a key pair with the JCA certificate for its public key; the private key signs whatever
	 * this party issues, whether certificates or lists.
	 */
	public static class Cred {
		public final KeyPair keys;
		public final X509Certificate cert;

		Cred(KeyPair keys, X509Certificate cert) {
			this.keys = keys;
			this.cert = cert;
		}

		public iaik.x509.X509Certificate iaik() throws Exception {
			// Re-parses the DER bytes into the IAIK certificate type that the service API and
			// TspServiceParserUtils work with.
			return new iaik.x509.X509Certificate(cert.getEncoded());
		}

		public String base64() throws Exception {
			return Base64.getEncoder().encodeToString(cert.getEncoded());
		}
	}

	/**
	 * Advanced on each cred call, so every certificate made by this fixture in one JVM gets its
	 * own serial number.
	 */
	private static long serial = 1;

	public static Cred cred(String dn, Cred issuer, String notBefore, int keyUsage, String... policies) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		X500Name subject = new X500Name(dn);
		// With no issuer, the certificate is self-signed: the issuer name equals the subject and
		// its own private key signs it. Otherwise the issuer's subject becomes the issuer name and
		// the issuer's key signs. notAfter is fixed far ahead, so only notBefore varies between
		// certificates.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
				issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()),
				BigInteger.valueOf(serial++), Date.from(Instant.parse(notBefore)), Date.from(Instant.parse("2040-01-01T00:00:00Z")),
				subject, kp.getPublic());
		// A subject key identifier is always added, so buildEntry finds one on every fixture
		// certificate.
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
		// Zero means no key usage extension at all; otherwise the extension is marked critical
		// with the given bits, for example KeyUsage.keyCertSign.
		if (keyUsage != 0) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		List<PolicyInformation> pi = new ArrayList<PolicyInformation>();
		for (String p : policies) {
			pi.add(new PolicyInformation(new ASN1ObjectIdentifier(p)));
		}
		// The certificatePolicies extension appears only when at least one OID was passed.
		if (!pi.isEmpty()) {
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(pi.toArray(new PolicyInformation[0])));
		}
		return new Cred(kp, new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withECDSA").build((issuer == null ? kp : issuer.keys).getPrivate()))));
	}

	/** A pointer to another TSL, listing its signer. */
	public static String pointer(String url, String territory, Cred signer) throws Exception {
		// The signer certificate is embedded as the pointer's digital identity, and the territory
		// and a TSL MIME type go into AdditionalInformation.
		return "<tsl:OtherTSLPointer><tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
				+ signer.base64() + "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities>"
				+ "<tsl:TSLLocation>" + url + "</tsl:TSLLocation><tsl:AdditionalInformation>"
				+ "<tsl:OtherInformation><tsl:SchemeTerritory>" + territory + "</tsl:SchemeTerritory></tsl:OtherInformation>"
				+ "<tsl:OtherInformation><ns3:MimeType xmlns:ns3=\"http://uri.etsi.org/02231/v2/additionaltypes#\">application/vnd.etsi.tsl+xml</ns3:MimeType></tsl:OtherInformation>"
				+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer>";
	}

	/** Service information or history content: type, digital ids, status, start, extensions. */
	public static String info(String type, String ids, String start, String extensions) {
		// Status is always GRANTED and the name always the English Service. A null extensions
		// argument omits ServiceInformationExtensions. Otherwise the markup is wrapped in one
		// critical Extension whose Qualifications element declares the q and x prefixes.
		return "<tsl:ServiceTypeIdentifier>" + type + "</tsl:ServiceTypeIdentifier><tsl:ServiceName><tsl:Name xml:lang=\"en\">Service</tsl:Name></tsl:ServiceName>"
				+ "<tsl:ServiceDigitalIdentity>" + ids + "</tsl:ServiceDigitalIdentity><tsl:ServiceStatus>" + GRANTED + "</tsl:ServiceStatus>"
				+ "<tsl:StatusStartingTime>" + start + "</tsl:StatusStartingTime>"
				+ (extensions == null ? "" : "<tsl:ServiceInformationExtensions><tsl:Extension Critical=\"true\"><q:Qualifications xmlns:q=\""
						+ SIE + "\" xmlns:x=\"http://uri.etsi.org/01903/v1.3.2#\">" + extensions + "</q:Qualifications></tsl:Extension></tsl:ServiceInformationExtensions>");
	}

	public static String certId(Cred c) throws Exception {
		return "<tsl:DigitalId><tsl:X509Certificate>" + c.base64() + "</tsl:X509Certificate></tsl:DigitalId>";
	}

	public static String service(String info, String... history) {
		StringBuilder sb = new StringBuilder("<tsl:TSPService><tsl:ServiceInformation>" + info + "</tsl:ServiceInformation>");
		// The ServiceHistory wrapper is written only when history entries exist, each string
		// becoming one ServiceHistoryInstance.
		if (history.length > 0) {
			sb.append("<tsl:ServiceHistory>");
			for (String h : history) {
				sb.append("<tsl:ServiceHistoryInstance>").append(h).append("</tsl:ServiceHistoryInstance>");
			}
			sb.append("</tsl:ServiceHistory>");
		}
		return sb.append("</tsl:TSPService>").toString();
	}

	public static String tsl(String territory, String pointers, String... services) {
		// The root carries the Id TSL, and version 5 and sequence number 1 are fixed. The pointers
		// string is inserted unchanged, so an empty string gives an empty PointersToOtherTSL.
		StringBuilder sb = new StringBuilder("<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" Id=\"TSL\">"
				+ "<tsl:SchemeInformation><tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier><tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>"
				+ "<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</tsl:TSLType><tsl:SchemeTerritory>" + territory
				+ "</tsl:SchemeTerritory><tsl:PointersToOtherTSL>" + pointers + "</tsl:PointersToOtherTSL></tsl:SchemeInformation>");
		// With no services the TrustServiceProviderList is left out; otherwise all services go
		// under one provider named after the territory, as in TSP AT.
		if (services.length > 0) {
			sb.append("<tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPInformation><tsl:TSPName><tsl:Name xml:lang=\"en\">TSP ")
					.append(territory).append("</tsl:Name></tsl:TSPName></tsl:TSPInformation><tsl:TSPServices>");
			for (String s : services) {
				sb.append(s);
			}
			sb.append("</tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList>");
		}
		return sb.append("</tsl:TrustServiceStatusList>").toString();
	}

	public static byte[] sign(String xml, Cred signer) throws Exception {
		// An empty reference URI covers the whole document. The enveloped transform removes the
		// signature itself before exclusive canonicalisation, and the signer's certificate is the
		// only KeyInfo entry.
		return sign(xml, signer, "", CanonicalizationMethod.EXCLUSIVE, Arrays.asList(Transform.ENVELOPED, CanonicalizationMethod.EXCLUSIVE), signer.cert);
	}

	/** Enveloped signature over the document, with the given reference, c14n, transforms and KeyInfo certificates. */
	public static byte[] sign(String xml, Cred signer, String refUri, String c14n, List<String> transforms, X509Certificate... keyInfo) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Without a schema the DOM does not treat Id as an ID attribute, so a fragment reference
		// such as #TSL would not resolve unless each Id is registered here first.
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).hasAttribute("Id")) {
				((Element) all.item(i)).setIdAttribute("Id", true);
			}
		}
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		List<Transform> ts = new ArrayList<Transform>();
		for (String t : transforms) {
			ts.add(f.newTransform(t, (TransformParameterSpec) null));
		}
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// SignedInfo uses ECDSA with SHA-256 and one SHA-256 reference; the signature element is
		// appended inside the document element, which makes it enveloped.
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null),
				Arrays.asList(f.newReference(refUri, f.newDigestMethod(DigestMethod.SHA256, null), ts, null, null))),
				kif.newKeyInfo(Arrays.asList(kif.newX509Data(Arrays.asList(keyInfo)))))
				.sign(new DOMSignContext(signer.keys.getPrivate(), doc.getDocumentElement()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transformer serialises the signed DOM back to bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/** Serves the documents put in docs under their path on 127.0.0.1. */
	public static class Server implements AutoCloseable {
		/**
		 * A concurrent map, because handler threads read it while the test thread may still add
		 * documents after start.
		 */
		public final Map<String, byte[]> docs = new ConcurrentHashMap<String, byte[]>();
		private final HttpServer server;

		public Server() throws Exception {
			// Port 0 lets the system choose a free port on the loopback interface, and url reads
			// the actual port back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				byte[] body = docs.get(ex.getRequestURI().getPath());
				// An unknown path gets 404 with length -1, meaning no body; a known path gets 200
				// with the exact length before the bytes are written.
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					ex.getResponseBody().write(body);
				}
				// Closing the exchange ends the response, including the 404 case.
				ex.close();
			});
			server.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			// A zero delay stops the server without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** A working directory with the EU signer as trust anchor, and its configuration. */
	public static TslConfigurationImpl config(Path dir, String euUrl, Cred euSigner) throws Exception {
		// The EU signer's DER encoding goes to trust/eu/eu.der, with folders created as needed;
		// the returned configuration receives only the working directory and the EU list URL.
		Files.createDirectories(dir.resolve("trust/eu"));
		Files.write(dir.resolve("trust/eu/eu.der"), euSigner.cert.getEncoded());
		TslConfigurationImpl config = new TslConfigurationImpl();
		config.setTslWorkingDirectory(dir.toString());
		config.setEuTslURL(euUrl);
		return config;
	}

}
