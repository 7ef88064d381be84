// Stand-in for IAIK's iaik.pki.store.truststore.TrustStoreResultImpl (the IAIK library is served by no registry).
package iaik.pki.store.truststore;

import java.util.ArrayList;
import java.util.List;

public class TrustStoreResultImpl implements TrustStoreResult {

	private final boolean trusted;
	private final List<Object> additionalInformation = new ArrayList<Object>();

	public TrustStoreResultImpl(boolean trusted) {
		this.trusted = trusted;
	}

	@Override
	public boolean isTrusted() {
		return trusted;
	}

	public void addAdditionalInformation(Object information) {
		additionalInformation.add(information);
	}
}
