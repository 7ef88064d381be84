package at.gv.egovernment.moa.sig.tsl.pki;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;

import iaik.pki.store.truststore.TrustStoreProfile;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslTrustStoreProfile implements TrustStoreProfile {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(TslTrustStoreProfile.class);

	/** Identifier of TSL TrustStoretype */
	public static final String TRUSTSTORETYPE_IDENTIFIER = "TSLv2";

	/**
	 * Allowed service status {@link URI}s. If the list is emtpy any
	 * servicestatus/URI will be accepted
	 */
	private List<URI> serviceStatus = null;

	/**
	 * List of RegEx {@link Pattern}s which matches the allowed servicetypes. If the
	 * list is emtpy any servicestatus/URI will be accepted.
	 */
	private List<Pattern> serviceType = null;

	/**
	 * List of TSPs countryCodes where the certificate is related to. If
	 * the list is emtpy any countryCode certificate will be accepted
	 */
	private List<String> countryCodes = null;

	/**
	 * Unique TrustStore ID to differentiate between different usecases using the
	 * same TSL but requires different settings
	 */
	private String trustStoreId = null;

	/**
	 * Null arguments are normalized. No status or country list means all are allowed, and a null
	 * or empty type list becomes the single pattern ".*". Every status URI must be a key of
	 * TslConstants.SERVICE_STATUS_URI_TO_SHORT, or construction fails, as it also does for an
	 * empty trust store id. The lists are kept as passed, not copied.
	 */
	public TslTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType,
			String trustStoreId) throws TslPKIException {

		if (serviceStatus == null)
			serviceStatus = Collections.emptyList();
		else {
			for (URI el : serviceStatus) {
				if (!TslConstants.SERVICE_STATUS_URI_TO_SHORT.containsKey(el)) {
					log.warn("TSP Status: " + el + " is unkown.");
					throw new TslPKIException("TSP Status: " + el + " is unkown.");
				}
			}
		}

		// check if countryCodes is null if yes set empty list --> process all countries
		if (countryCodes == null)
			countryCodes = Collections.emptyList();

		// check if serviceTypes is null if yes set a list with allowServiceTypes with
		// .* to allow any service
		if (serviceType == null || serviceType.isEmpty())
			serviceType = Arrays.asList(Pattern.compile(".*"));

		// check if trust store id is set
		if (MiscUtil.isEmpty(trustStoreId))
			throw new TslPKIException("TrustStoreId is empty or null");

		this.countryCodes = countryCodes;
		this.serviceStatus = serviceStatus;
		this.serviceType = serviceType;
		this.trustStoreId = trustStoreId;

	}

	@Override
	public String getId() {
		return trustStoreId;
	}

	@Override
	public String getType() {
		return TRUSTSTORETYPE_IDENTIFIER;
	}

	/**
	 * Returns the type identifier, the same value as getType.
	 */
	public String getURI() {
		return TRUSTSTORETYPE_IDENTIFIER;
	}

	public List<URI> getAllowedTSPStatus() {
		return serviceStatus;
	}

	public List<Pattern> getAllowedTSPServiceTypes() {
		return serviceType;
	}

	public List<String> getCountryCodes() {
		return countryCodes;
	}

}
