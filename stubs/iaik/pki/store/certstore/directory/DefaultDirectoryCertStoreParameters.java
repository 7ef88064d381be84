// Stand-in for IAIK's iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters
// (the IAIK library is served by no registry): the parameters of a certificate store kept in a directory.
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

public class DefaultDirectoryCertStoreParameters implements CertStoreParameters {

	private final String id;
	private final String rootDirectory;

	public DefaultDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew, boolean readOnly) {
		this.id = id;
		this.rootDirectory = rootDirectory;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}
}
