package at.gv.egovernment.moa.sig.tsl.utils;

import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

public class TslCertificateUtils {

	/**
	 * SHA-1 fingerprint as hex string without separators, the form stored in column hash.
	 */
	public static String getFingerPrint(X509Certificate certificate) throws TslProcessingException {
		try {
			return Util.toString(certificate.getFingerprint("SHA-1"), "");
		} catch (NoSuchAlgorithmException e) {
			throw new TslProcessingException("Can not build certificate fingerprint.", e);
		}
	}

}
