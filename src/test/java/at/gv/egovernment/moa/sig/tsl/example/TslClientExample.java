/*
 * Command-line walk-through of the public TSL client API, from configuration read off the
 * arguments to chain evaluation under the PKIX model and trust store lookups.
 */
package at.gv.egovernment.moa.sig.tsl.example;

import at.gv.egovernment.moa.sig.tsl.TslClientFactory;
import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.config.TslConfigurationImpl;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a TSL service, prints its status, evaluates a certificate chain (end entity first) and asks
 * the TSL trust store about each certificate of the chain.
 */
public class TslClientExample {

	public static void main(String[] args) throws Exception {
		// The EU TSL URL, the working directory and one end-entity certificate file are the
		// minimum.
		if (args.length < 3) {
			System.out.println("Usage: EU-TSL-URL WORKING-DIRECTORY END-ENTITY.der [ISSUER.der ...]");
			return;
		}
		TslConfigurationImpl config = new TslConfigurationImpl();
		config.setEuTslURL(args[0]);
		config.setTslWorkingDirectory(args[1]);
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		// Certificate files are read from the third argument on and keep their order, so the first
		// one is the end entity.
		for (int i = 2; i < args.length; i++) {
			chain.add(new X509Certificate(Files.readAllBytes(Paths.get(args[i]))));
		}

		// Building the service performs the first update, so the status printed next already
		// reflects the downloaded lists.
		ITslService service = TslClientFactory.buildTslService(config);
		for (TSLProcessingResultElement el : service.getCurrentTSLClientStatus()) {
			System.out.println("TSL " + el);
		}

		ITslEndEntityResult result = service.evaluate(chain, TslConstants.PKIX_MODEL);
		// A null result means the chain matched no service entry on the lists.
		if (result == null) {
			System.out.println("not on the TSL");
		} else {
			System.out.println("Qualifiers: " + result.getEvaluatedQualifier());
			System.out.println("Service type: " + result.getEvaluatedServiceTypeIdentifier());
		}

		TransactionId tx = new TransactionIdImpl("example");
		// Null country, status and service-type filters leave the profile unrestricted; the id
		// "example" names the store that the handler creates once and then reuses.
		TrustStore store = TrustStoreFactory.getInstance(service.buildTrustStoreProfile(null, null, null, "example"), tx);
		for (X509Certificate el : chain) {
			System.out.println(el.getSubjectDN().getName() + " trusted: " + store.isCertificateTrusted(el, tx).isTrusted());
		}
	}

}
