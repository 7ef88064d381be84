/*
 * Holds one pointer to another TSL: its country code, location URL and listed signer certificates.
 * The fields are final, but the certificate list is the caller's own reference and is returned
 * unchanged.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Pointer to a TSL: its territory, location and the signer certificates it lists.
 */
public class PointerToNationalTsl {

	private final String countryCode;
	private final URL url;
	private final List<X509Certificate> certificates;

	public PointerToNationalTsl(String countryCode, URL url, List<X509Certificate> certificates) {
		this.countryCode = countryCode;
		this.url = url;
		this.certificates = certificates;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public URL getUrl() {
		return url;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

}
