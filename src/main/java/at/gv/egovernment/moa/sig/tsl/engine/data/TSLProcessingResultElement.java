/*
 * Reports one TSL's country code, URL and two flags, verified and processed, all fixed at
 * construction; toString puts them on one line, for example AT followed by the URL, then
 * verified:true processed:false.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

/**
 * Status of one TSL that the last update handled.
 */
public class TSLProcessingResultElement {

	private final String countryCode;
	private final String url;
	private final boolean verified;
	private final boolean processed;

	public TSLProcessingResultElement(String countryCode, String url, boolean verified, boolean processed) {
		this.countryCode = countryCode;
		this.url = url;
		this.verified = verified;
		this.processed = processed;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getUrl() {
		return url;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isProcessed() {
		return processed;
	}

	@Override
	public String toString() {
		return countryCode + " " + url + " verified:" + verified + " processed:" + processed;
	}

}
