/*
 * Checks TSL-based evaluation end to end. A one-time setup signs an EU list that points to a
 * national list holding one CA service, serves both over local HTTP, and builds one ITslService
 * that every test shares. That service has a current qualified-CA entry with eight qualification
 * rules and an older PKC history entry without extensions. Each test picks a check time or chain
 * model and compares the returned service type and qualifier URIs.
 */
package at.gv.egovernment.moa.sig.tsl;

import static at.gv.egovernment.moa.sig.tsl.TslFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;

import iaik.x509.X509Certificate;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TslEvaluateTest {

	static final String CA_PKC = "http://uri.etsi.org/TrstSvc/Svctype/CA/PKC";

	@TempDir
	static Path tmp;

	static ITslService service;
	static List<X509Certificate> chain;
	static List<X509Certificate> unlisted;

	/**
	 * Builds one qualification rule: a single qualifier URI plus its criteria markup, written with
	 * the q prefix that TslFixture.info declares.
	 */
	static String qualification(String uri, String criteria) {
		return "<q:QualificationElement><q:Qualifiers><q:Qualifier uri=\"" + uri + "\"/></q:Qualifiers>" + criteria + "</q:QualificationElement>";
	}

	static String criteria(String assertion, String content) {
		// A null assertion omits the assert attribute, as in the urn:keyUsageFalse rule.
		return "<q:CriteriaList" + (assertion == null ? "" : " assert=\"" + assertion + "\"") + ">" + content + "</q:CriteriaList>";
	}

	static String keyUsage(String bit, boolean value) {
		return "<q:KeyUsage><q:KeyUsageBit name=\"" + bit + "\">" + value + "</q:KeyUsageBit></q:KeyUsage>";
	}

	static String policy(String oid) {
		return "<q:PolicySet><q:PolicyIdentifier><x:Identifier>" + oid + "</x:Identifier></q:PolicyIdentifier></q:PolicySet>";
	}

	static Date date(String iso) {
		return Date.from(Instant.parse(iso));
	}

	@BeforeAll
	static void update() throws Exception {
		// The two list signers need no key usage, and passing 0 makes cred leave the extension
		// out.
		Cred eu = cred("CN=EU", null, "2010-01-01T00:00:00Z", 0), at = cred("CN=AT", null, "2010-01-01T00:00:00Z", 0);
		Cred ca = cred("CN=QCA,O=Test,C=AT", null, "2010-01-01T00:00:00Z", KeyUsage.keyCertSign);
		// The end-entity certificate is issued by the CA, asserts nonRepudiation and carries
		// policy 1.2.3; its notBefore lies after the start of the current CA_QC entry.
		Cred ee = cred("CN=Signer,C=AT", ca, "2021-01-01T00:00:00Z", KeyUsage.nonRepudiation, "1.2.3");
		// The end-entity should satisfy urn:all (the urn:oid form is expected to match the plain
		// OID), urn:atLeastOne through its policy, urn:none because digitalSignature is unset, and
		// urn:nested through nonRepudiation. The Fails rules should not match, nor should
		// urn:keyUsageFalse, because nonRepudiation is set.
		String qualifications = qualification("urn:all", criteria("all", keyUsage("nonRepudiation", true) + policy("urn:oid:1.2.3")))
				+ qualification("urn:allFails", criteria("all", keyUsage("nonRepudiation", true) + policy("9.9")))
				+ qualification("urn:atLeastOne", criteria("atLeastOne", keyUsage("digitalSignature", true) + policy("1.2.3")))
				+ qualification("urn:atLeastOneFails", criteria("atLeastOne", keyUsage("digitalSignature", true) + policy("9.9")))
				+ qualification("urn:none", criteria("none", keyUsage("digitalSignature", true)))
				+ qualification("urn:noneFails", criteria("none", policy("1.2.3")))
				+ qualification("urn:keyUsageFalse", criteria(null, keyUsage("nonRepudiation", false)))
				+ qualification("urn:nested", criteria("all", criteria("atLeastOne", policy("9.9") + keyUsage("nonRepudiation", true))));
		// The server is closed when this block ends, before any test runs.
		try (Server srv = new Server()) {
			// One service: the current CA_QC entry with the qualifications, plus a CA_PKC history
			// instance that starts earlier and has no extensions; the national list is signed by
			// its own signer.
			srv.docs.put("/at.xml", sign(tsl("AT", "", service(info(CA_QC, certId(ca), "2020-01-01T00:00:00Z", qualifications),
					info(CA_PKC, certId(ca), "2016-01-01T00:00:00Z", null))), at));
			// The EU list has no services, only a pointer naming the national list's URL,
			// territory and signer certificate.
			srv.docs.put("/eu.xml", sign(tsl("EU", pointer(srv.url("/at.xml"), "AT", at)), eu));
			// The EU signer is the anchor that config writes into the trust directory.
			service = TslClientFactory.buildTslService(config(tmp, srv.url("/eu.xml"), eu));
		}
		// End-entity first, then its issuer.
		chain = List.of(ee.iaik(), ca.iaik());
		unlisted = List.of(cred("CN=Other", null, "2010-01-01T00:00:00Z", 0).iaik());
	}

	@Test
	void evaluateGivesServiceTypeAndQualifiersOfTheIssuingService() throws Exception {
		ITslEndEntityResult result = service.evaluate(chain, TslConstants.PKIX_MODEL);
		assertEquals(URI.create(CA_QC), result.getEvaluatedServiceTypeIdentifier());
		assertTrue(result.getEvaluatedQualifier().contains(URI.create("urn:all")));
		// A chain with no listed certificate is expected to give null, not an empty result.
		assertNull(service.evaluate(unlisted, TslConstants.PKIX_MODEL));
	}

	@Test
	void criteriaRules() throws Exception {
		// The expected order follows the order of the rules in the extension, with every failing
		// rule absent.
		assertEquals(List.of(URI.create("urn:all"), URI.create("urn:atLeastOne"), URI.create("urn:none"), URI.create("urn:nested")),
				service.evaluate(chain, TslConstants.PKIX_MODEL).getEvaluatedQualifier());
	}

	@Test
	void signingTimeSelectsCurrentOrHistoryRowOrNone() throws Exception {
		// This check time precedes the history entry's start, so no entry applies and null is
		// expected.
		assertNull(service.evaluate(chain, date("2014-01-01T00:00:00Z"), TslConstants.PKIX_MODEL));
		// A time between the history and current starts selects the CA_PKC history entry, which
		// has no qualifications, hence the empty list.
		ITslEndEntityResult history = service.evaluate(chain, date("2018-01-01T00:00:00Z"), TslConstants.PKIX_MODEL);
		assertEquals(URI.create(CA_PKC), history.getEvaluatedServiceTypeIdentifier());
		assertEquals(List.of(), history.getEvaluatedQualifier());
	}

	@Test
	void chainModelChecksIssuerAtNotBeforeOfIssuedCertificate() throws Exception {
		// Under PKIX this date gives null; here CA_QC is expected, consistent with checking the
		// issuer at the end-entity's notBefore, which falls inside the current entry.
		assertEquals(URI.create(CA_QC), service.evaluate(chain, date("2014-01-01T00:00:00Z"), TslConstants.X509Model.CHAIN)
				.getEvaluatedServiceTypeIdentifier());
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedEvaluators() throws Exception {
		ITslEndEntityResult result = service.evaluate(chain, TslConstants.PKIX_MODEL);
		// The deprecated methods should agree with evaluate: the same values without a date, the
		// history values for a date inside the history period, and null for the unlisted chain.
		assertEquals(result.getEvaluatedQualifier(), service.evaluateQualifier(chain));
		assertEquals(URI.create(CA_QC), service.evaluateServiceTypeIdentifier(chain));
		assertEquals(List.of(), service.evaluateQualifier(chain, date("2018-01-01T00:00:00Z")));
		assertEquals(URI.create(CA_PKC), service.evaluateServiceTypeIdentifier(chain, date("2018-01-01T00:00:00Z")));
		assertNull(service.evaluateQualifier(unlisted));
		assertNull(service.evaluateServiceTypeIdentifier(unlisted, new Date()));
	}

}
