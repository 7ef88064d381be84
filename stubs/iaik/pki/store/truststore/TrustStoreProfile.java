// Stand-in for IAIK's iaik.pki.store.truststore.TrustStoreProfile (the IAIK library is served by no registry).
package iaik.pki.store.truststore;

public interface TrustStoreProfile {

	String getId();

	String getType();
}
