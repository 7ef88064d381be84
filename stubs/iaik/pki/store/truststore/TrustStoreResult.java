// Stand-in for IAIK's iaik.pki.store.truststore.TrustStoreResult (the IAIK library is served by no registry).
package iaik.pki.store.truststore;

public interface TrustStoreResult {

	boolean isTrusted();
}
