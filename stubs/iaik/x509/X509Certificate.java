// Stand-in for IAIK's iaik.x509.X509Certificate (the IAIK library is served by no registry).
// Only the members this project calls; the JDK's X.509 certificate does the work.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Unlike IAIK's class, which extends java.security.cert.X509Certificate, this stub extends nothing
 * and only wraps the JDK certificate built in the constructor.
 */
public class X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509Certificate(byte[] encoded) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	public byte[] getFingerprint(String algorithm) throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public X500Principal getSubjectDN() {
		return cert.getSubjectX500Principal();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
