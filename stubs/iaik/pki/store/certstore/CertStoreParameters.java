// Stand-in for IAIK's iaik.pki.store.certstore.CertStoreParameters (the IAIK library is served by no registry).
package iaik.pki.store.certstore;

public interface CertStoreParameters {

	String getId();
}
