// Stand-in for IAIK's iaik.pki.store.truststore.AbstractTrustStoreHandler (the IAIK library is served by
// no registry): creates one store per profile id and hands out that store afterwards.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTrustStoreHandler {

	private final Map<String, TrustStore> stores = new HashMap<String, TrustStore>();

	public abstract String getSupportedType();

	protected abstract TrustStore createNewStore(TrustStoreProfile profile, TransactionId transactionId)
			throws TrustStoreException;

	public synchronized TrustStore getTrustStore(TrustStoreProfile profile, TransactionId transactionId)
			throws TrustStoreException {
		TrustStore store = stores.get(profile.getId());
		if (store == null) {
			store = createNewStore(profile, transactionId);
			stores.put(profile.getId(), store);
		}
		return store;
	}
}
