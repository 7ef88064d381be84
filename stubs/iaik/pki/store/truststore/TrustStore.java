// Stand-in for IAIK's iaik.pki.store.truststore.TrustStore (the IAIK library is served by no registry).
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Date;

public interface TrustStore {

	TrustStoreResult isCertificateTrusted(X509Certificate certificate, TransactionId transactionId);

	TrustStoreResult isCertificateTrusted(X509Certificate certificate, Date date, TransactionId transactionId);
}
