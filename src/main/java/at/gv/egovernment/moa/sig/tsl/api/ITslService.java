/*
 * Public contract of the TSL client: initialize receives the configuration, updateTSLInformation
 * refreshes the trusted list data, and the evaluate methods look up a certificate chain under a
 * chosen X509Model, with or without an explicit signing time, returning an end-entity result.
 * Other methods expose the TSL certificates as a certificate store, build trust store profiles
 * filtered by country codes, service status URIs and service type patterns, and report the
 * processing status of each TSL. Four deprecated methods return qualifier or service type URIs
 * directly.
 */
package at.gv.egovernment.moa.sig.tsl.api;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.exception.TslInitializationException;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreProfile;

import iaik.pki.store.certstore.CertStoreParameters;
import iaik.x509.X509Certificate;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public interface ITslService {

	void initialize(ITslConfiguration config) throws TslInitializationException;

	void updateTSLInformation() throws TslException;

	ITslEndEntityResult evaluate(List<X509Certificate> certificate, TslConstants.X509Model chainModel) throws TslException;

	ITslEndEntityResult evaluate(List<X509Certificate> certificate, Date signingTime, TslConstants.X509Model chainModel) throws TslException;

	CertStoreParameters getCertStoreWithTSLCertificates() throws TslException;

	TslTrustStoreProfile buildTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType, String trustStoreId) throws TslPKIException;

	List<TSLProcessingResultElement> getCurrentTSLClientStatus();

	@Deprecated
	List<URI> evaluateQualifier(List<X509Certificate> certificate, Date signingTime) throws TslException;

	@Deprecated
	List<URI> evaluateQualifier(List<X509Certificate> certificate) throws TslException;

	@Deprecated
	URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate, Date signingTime) throws TslException;

	@Deprecated
	URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate) throws TslException;

}
