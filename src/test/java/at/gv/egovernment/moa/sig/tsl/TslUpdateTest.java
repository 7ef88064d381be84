/*
 * Runs the TSL update end to end against a fixture Server that serves signed EU and national lists
 * by path, then reads the DigitalIdContext table of the SQLite file directly through JDBC. The
 * first test follows the import from the EU list through its pointers, including repeats and a
 * rejected EU signer. The second calls TslEngine.processNationalTSL once per TSLSecurityException
 * type, each time with a malformed or wrongly signed document. The third checks which history
 * entries of a service are kept. Each test works in its own temporary directory and compares rows
 * flattened by rows into pipe-joined strings.
 */
package at.gv.egovernment.moa.sig.tsl;

import static at.gv.egovernment.moa.sig.tsl.TslFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.config.TslConfigurationImpl;
import at.gv.egovernment.moa.sig.tsl.database.DatabaseServiceFactory;
import at.gv.egovernment.moa.sig.tsl.engine.TslEngine;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TSLSecurityException;
import at.gv.egovernment.moa.sig.tsl.utils.TslCertificateUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit reads this limit in seconds, so any test here fails once it runs past two minutes.
 */
@Timeout(120)
class TslUpdateTest {

	@TempDir
	Path tmp;

	/**
	 * Returns the DigitalIdContext rows of tsl.sqlite under dir, each as its ten columns with a
	 * '|' after every one. Rows are sorted by start date and then by hash so comparisons do not
	 * depend on insertion order. A SQL NULL is appended as the text "null", which is how the
	 * assertions detect an open end date.
	 */
	static List<String> rows(Path dir) throws Exception {
		List<String> result = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("tsl.sqlite"));
				ResultSet rs = c.createStatement().executeQuery("SELECT territory, tslURL, tsp, startDate, endDate, status, sType, hash, ski, subDN "
						+ "FROM DigitalIdContext ORDER BY startDate, hash")) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= 10; i++) {
					sb.append(rs.getString(i)).append('|');
				}
				result.add(sb.toString());
			}
		}
		return result;
	}

	@Test
	void updateImportsNationalTslsAndSkipsFailedOnes() throws Exception {
		Cred eu = cred("CN=EU", null, "2010-01-01T00:00:00Z", 0), at = cred("CN=AT", null, "2010-01-01T00:00:00Z", 0);
		Cred de = cred("CN=DE", null, "2010-01-01T00:00:00Z", 0), ca = cred("CN=CA,O=Test,C=AT", null, "2010-01-01T00:00:00Z", 0);
		try (Server srv = new Server()) {
			// AT points back at the EU TSL and at itself
			srv.docs.put("/at.xml", sign(tsl("AT", pointer(srv.url("/eu.xml"), "EU", eu) + pointer(srv.url("/at.xml"), "AT", at),
					service(info(CA_QC, certId(ca), "2020-01-01T00:00:00Z", null), info(CA_QC, certId(ca), "2015-01-01T00:00:00Z", null))), at));
			// DE is signed by a certificate that the EU TSL does not list
			srv.docs.put("/de.xml", sign(tsl("DE", "", service(info(CA_QC, certId(de), "2020-01-01T00:00:00Z", null))), eu));
			// The EU list points at DE and AT and is signed by eu, which config also receives; its
			// DE pointer names de as signer although /de.xml is signed by eu.
			srv.docs.put("/eu.xml", sign(tsl("EU", pointer(srv.url("/de.xml"), "DE", de) + pointer(srv.url("/at.xml"), "AT", at)), eu));

			TslConfigurationImpl config = config(tmp, srv.url("/eu.xml"), eu);
			// Building the service already runs the first update, since the rows below are read
			// without an explicit update call.
			ITslService service = TslClientFactory.buildTslService(config);

			List<String> rows = rows(tmp);
			// Only AT's one service yields rows, its older history entry and its current entry; DE
			// is rejected and adds none.
			assertEquals(2, rows.size());
			String hash = TslCertificateUtils.getFingerPrint(ca.iaik());
			// The older entry sorts first: its start is the 2015 entry's time in epoch
			// milliseconds, and its end, 1577836800000, is the start of the current entry, so a
			// history entry ends where the next one begins.
			assertTrue(rows.get(0).startsWith("AT|" + srv.url("/at.xml") + "|TSP AT|1420070400000|1577836800000|" + GRANTED + "|" + CA_QC + "|" + hash + "|"), rows.get(0));
			// The current entry starts at that same instant and has no end date, which rows prints
			// as null.
			assertTrue(rows.get(1).contains("|1577836800000|null|"), rows.get(1));
			// The CA certificate is also stored under hashcache as a file named by its
			// fingerprint; the Files.walk stream must be closed, hence try-with-resources.
			try (var files = Files.walk(tmp.resolve("hashcache"))) {
				assertTrue(files.anyMatch(p -> p.getFileName().toString().equals(hash)));
			}
			Map<String, String> status = new LinkedHashMap<String, String>();
			for (TSLProcessingResultElement el : service.getCurrentTSLClientStatus()) {
				status.put(el.getCountryCode(), el.isVerified() + "/" + el.isProcessed());
			}
			// DE fails its signature check, so it is neither verified nor processed; Map equality
			// ignores the LinkedHashMap's insertion order, and keying by country keeps only the
			// last status of a repeated code.
			assertEquals(Map.of("EU", "true/true", "DE", "false/false", "AT", "true/true"), status);

			// a repeated update, a new service on the same directory and a single-threaded import give the same rows
			service.updateTSLInformation();
			assertEquals(rows, rows(tmp));
			service = TslClientFactory.buildTslService(config);
			assertEquals(rows, rows(tmp));
			// The single-threaded run gets its own subdirectory so its database starts empty and
			// cannot reuse the rows already written under tmp.
			TslConfigurationImpl single = config(tmp.resolve("single"), srv.url("/eu.xml"), eu);
			single.setMultiThreadedEnabled(false);
			TslClientFactory.buildTslService(single);
			assertEquals(rows, rows(tmp.resolve("single")));

			// an EU TSL whose signer is not a trust anchor ends the update and the clean-up empties the table
			srv.docs.put("/eu.xml", sign(tsl("EU", pointer(srv.url("/at.xml"), "AT", at)), at));
			service.updateTSLInformation();
			assertEquals(List.of(), rows(tmp));
			// After the failed update the first status entry reports an unverified list.
			assertFalse(service.getCurrentTSLClientStatus().get(0).isVerified());
		}
	}

	@Test
	void signatureRules() throws Exception {
		Cred eu = cred("CN=EU", null, "2010-01-01T00:00:00Z", 0), de = cred("CN=DE", null, "2010-01-01T00:00:00Z", 0);
		Cred ms = cred("CN=MS", null, "2010-01-01T00:00:00Z", 0);
		// A DE list without services, the payload of every signed case below.
		String xml = tsl("DE", "");
		// The conformant transform chain, enveloped signature then exclusive canonicalization;
		// each case below departs from the conformant form in one point.
		List<String> transforms = Arrays.asList(Transform.ENVELOPED, CanonicalizationMethod.EXCLUSIVE);
		Map<TSLSecurityException.Type, byte[]> cases = new LinkedHashMap<TSLSecurityException.Type, byte[]>();
		// Well-formed XML whose root is not the TSL element.
		cases.put(TSLSecurityException.Type.IS_TSL_ROOT, "<x:List xmlns:x=\"urn:x\"/>".getBytes());
		cases.put(TSLSecurityException.Type.NO_TSL_SIGNATURE, xml.getBytes());
		// The reference points at SchemeInformation by its Id instead of at the whole document
		// with an empty URI.
		cases.put(TSLSecurityException.Type.NON_CONFORMANT_REFERENCE_IN_TSL_SIGNATURE, sign(xml.replace("<tsl:SchemeInformation>",
				"<tsl:SchemeInformation Id=\"SI\">"), de, "#SI", CanonicalizationMethod.EXCLUSIVE, transforms, de.cert));
		// Only the enveloped transform, one short of the required pair.
		cases.put(TSLSecurityException.Type.NON_CONFORMANT_TRANSFORMS_IN_TSL_SIGNATURE, sign(xml, de, "", CanonicalizationMethod.EXCLUSIVE,
				List.of(Transform.ENVELOPED), de.cert));
		// Two transforms, but the first is inclusive canonicalization rather than the enveloped
		// transform.
		cases.put(TSLSecurityException.Type.NON_CONFORMANT_TRANSFORM_IN_TSL_SIGNATURE, sign(xml, de, "", CanonicalizationMethod.EXCLUSIVE,
				Arrays.asList(CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.EXCLUSIVE), de.cert));
		// Correct first transform, but the second uses inclusive instead of exclusive
		// canonicalization.
		cases.put(TSLSecurityException.Type.NON_CONFORMANT_C14N_IN_TSL_SIGNATURE, sign(xml, de, "", CanonicalizationMethod.EXCLUSIVE,
				Arrays.asList(Transform.ENVELOPED, CanonicalizationMethod.INCLUSIVE), de.cert));
		// Transforms conform, but the signature's own canonicalization method is inclusive.
		cases.put(TSLSecurityException.Type.NON_CONFORMANT_C14N_IN_CANONICALIZATION_METHOD, sign(xml, de, "", CanonicalizationMethod.INCLUSIVE,
				transforms, de.cert));
		// The key info carries two certificates, so no single signer can be picked.
		cases.put(TSLSecurityException.Type.AMBIGUOUS_KEY_INFO, sign(xml, de, "", CanonicalizationMethod.EXCLUSIVE, transforms, de.cert, eu.cert));
		// Replacing >DE< by >AT< after signing alters signed content, so verification itself
		// fails.
		cases.put(TSLSecurityException.Type.ERRORS_IN_TSL_SIGNATURE, new String(sign(xml, de)).replace(">DE<", ">AT<").getBytes());
		// Correctly signed, but by eu while the pointer below lists only de.
		cases.put(TSLSecurityException.Type.TSL_SIGNER_NOT_ON_EU_TSL, sign(xml, eu));

		try (Server srv = new Server()) {
			TslConfigurationImpl config = config(tmp, srv.url("/eu.xml"), eu);
			TslEngine engine = new TslEngine(config, DatabaseServiceFactory.buildDatabaseService(new File(config.getPathToSQLiteDatabaseFile())));
			for (Map.Entry<TSLSecurityException.Type, byte[]> el : cases.entrySet()) {
				srv.docs.put("/" + el.getKey() + ".xml", el.getValue());
				// Each case is served under its enum name through a pointer that expects de, and
				// the thrown exception's type must equal that case.
				PointerToNationalTsl pointer = new PointerToNationalTsl("DE", new URL(srv.url("/" + el.getKey() + ".xml")), List.of(de.cert));
				assertEquals(el.getKey(), assertThrows(TSLSecurityException.class, () -> engine.processNationalTSL(pointer)).getType());
			}
			// a signer among the MS trust anchors is trusted although the pointer does not list it
			Files.createDirectories(tmp.resolve("trust/ms"));
			// A DER certificate placed in trust/ms under the working directory acts as a member
			// state trust anchor.
			Files.write(tmp.resolve("trust/ms/ms.der"), ms.cert.getEncoded());
			srv.docs.put("/ms.xml", sign(xml, ms));
			// The ms-signed list passes and, having no services, yields an empty result.
			assertEquals(List.of(), engine.processNationalTSL(new PointerToNationalTsl("DE", new URL(srv.url("/ms.xml")), List.of(de.cert))));
			// The ten failing cases come first in the status list, so index cases.size(), here 10,
			// is the entry for this last call.
			assertTrue(engine.getCurrentTSLClientStatus().get(cases.size()).isVerified());
		}
	}

	@Test
	void historyMatchesCurrentCertificateByFingerprintSkiOrSubjectName() throws Exception {
		Cred eu = cred("CN=EU", null, "2010-01-01T00:00:00Z", 0), at = cred("CN=AT", null, "2010-01-01T00:00:00Z", 0);
		Cred ca = cred("C=AT,O=Test,GIVENNAME=Max,CN=CA", null, "2010-01-01T00:00:00Z", 0), other = cred("CN=Other", null, "2010-01-01T00:00:00Z", 0);
		// The SKI extension value is an OCTET STRING wrapping the DER-encoded key identifier OCTET
		// STRING, so it is unwrapped twice to reach the raw bytes written as Base64.
		String ski = "<tsl:DigitalId><tsl:X509SKI>" + Base64.getEncoder().encodeToString(ASN1OctetString.getInstance(ASN1OctetString.getInstance(
				ca.cert.getExtensionValue(Extension.subjectKeyIdentifier.getId())).getOctets()).getOctets()) + "</tsl:X509SKI></tsl:DigitalId>";
		// The same attributes as ca's subject, written in the opposite order and with the keyword
		// G for the given name.
		String name = "<tsl:DigitalId><tsl:X509SubjectName>CN=CA,G=Max,O=Test,C=AT</tsl:X509SubjectName></tsl:DigitalId>";
		String otherName = "<tsl:DigitalId><tsl:X509SubjectName>CN=Other</tsl:X509SubjectName></tsl:DigitalId>";
		try (Server srv = new Server()) {
			// The 2020 entry is current; the older ones name the CA by certificate, by SKI, by
			// name, by SKI and name, by SKI with a foreign name, and by another certificate.
			srv.docs.put("/at.xml", sign(tsl("AT", "", service(info(CA_QC, certId(ca), "2020-01-01T00:00:00Z", null),
					info(CA_QC, certId(ca), "2011-01-01T00:00:00Z", null),
					info(CA_QC, ski, "2012-01-01T00:00:00Z", null),
					info(CA_QC, name, "2013-01-01T00:00:00Z", null),
					info(CA_QC, ski + name, "2014-01-01T00:00:00Z", null),
					info(CA_QC, ski + otherName, "2015-01-01T00:00:00Z", null),
					info(CA_QC, certId(other), "2016-01-01T00:00:00Z", null))), at));
			srv.docs.put("/eu.xml", sign(tsl("EU", pointer(srv.url("/at.xml"), "AT", at)), eu));
			TslClientFactory.buildTslService(config(tmp, srv.url("/eu.xml"), eu));
			List<String> starts = new ArrayList<String>();
			for (String el : rows(tmp)) {
				// Field 4 is endDate and field 3 startDate; history rows are those ending at the
				// current entry's start, 1577836800000.
				if (el.split("\\|")[4].equals("1577836800000")) {
					starts.add(el.split("\\|")[3]);
				}
			}
			// Only the certificate, SKI, name and SKI-plus-name entries match, in start order; an
			// SKI paired with a different name is dropped, as is the other certificate.
			assertEquals(List.of("1293840000000", "1325376000000", "1356998400000", "1388534400000"), starts);
			// Four history rows plus the current one, so the unmatched entries add no rows of
			// their own.
			assertEquals(5, rows(tmp).size());
		}
	}

}
