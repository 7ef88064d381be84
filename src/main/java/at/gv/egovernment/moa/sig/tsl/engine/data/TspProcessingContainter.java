/*
 * Write-once record of one certificate entry from a trust service: the IAIK certificate, the
 * values derived from it (fingerprint, subject key identifier, RFC 2253 subject DN and its hash),
 * and the entry's period, status, service type and extensions. TspServiceParserUtils.buildEntry
 * fills it, leaving endDate null for a current entry and setting it for a history entry. certSKI
 * is null when the certificate has no subject key identifier extension.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import iaik.x509.X509Certificate;

import java.util.Date;

import org.etsi.uri._02231.v2_.ExtensionsListType;

/**
 * One certificate entry of a trust service, as written to DigitalIdContext.
 */
public class TspProcessingContainter {

	private final X509Certificate certificate;
	private final String certHash;
	private final String certSKI;
	private final String certSubDN;
	private final String certSubDNHash;
	/**
	 * startDate and endDate bound the time this entry applies to; a null endDate leaves the period
	 * open.
	 */
	private final Date startDate;
	private final Date endDate;
	private final String status;
	private final String serviceType;
	private final ExtensionsListType extensions;

	public TspProcessingContainter(X509Certificate certificate, String certHash, String certSKI, String certSubDN,
			String certSubDNHash, Date startDate, Date endDate, String status, String serviceType,
			ExtensionsListType extensions) {
		this.certificate = certificate;
		this.certHash = certHash;
		this.certSKI = certSKI;
		this.certSubDN = certSubDN;
		this.certSubDNHash = certSubDNHash;
		this.startDate = startDate;
		this.endDate = endDate;
		this.status = status;
		this.serviceType = serviceType;
		this.extensions = extensions;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getCertHash() {
		return certHash;
	}

	public String getCertSKI() {
		return certSKI;
	}

	public String getCertSubDN() {
		return certSubDN;
	}

	public String getCertSubDNHash() {
		return certSubDNHash;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getStatus() {
		return status;
	}

	public String getServiceType() {
		return serviceType;
	}

	public ExtensionsListType getExtensions() {
		return extensions;
	}

}
