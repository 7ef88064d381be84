// Stand-in for IAIK's iaik.pki.store.truststore.TrustStoreException (the IAIK library is served by no registry).
package iaik.pki.store.truststore;

public class TrustStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public TrustStoreException(String message, Throwable cause, String logId) {
		super(logId + " | " + message, cause);
	}
}
