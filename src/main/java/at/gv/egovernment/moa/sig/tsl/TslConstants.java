package at.gv.egovernment.moa.sig.tsl;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TslConstants {

	/**
	 * Digital id types of a trust service. Only X509Certificate creates database entries.
	 */
	public enum SERVICEDIGITALIDTYPES {
		X509Certificate
	}

	/**
	 * Certificate chain models: PKIX checks every certificate at the signing time, the chain model
	 * checks each issuer at the notBefore of the certificate it issued.
	 */
	public enum X509Model {
		PKIX,
		CHAIN
	}

	public static final X509Model PKIX_MODEL = X509Model.PKIX;

	/**
	 * Service status URIs of TS 119 612 v2 and TS 102 231 v3, each mapped to its last path segment.
	 */
	public static final Map<URI, String> SERVICE_STATUS_URI_TO_SHORT;
	static {
		final Map<URI, String> map = new HashMap<URI, String>();
		for (String el : new String[] {
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw",
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedbynationallaw" }) {
			map.put(URI.create(el), el.substring(el.lastIndexOf('/') + 1));
		}
		SERVICE_STATUS_URI_TO_SHORT = Collections.unmodifiableMap(map);
	}

}
