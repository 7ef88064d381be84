// Stand-in for IAIK's iaik.pki.store.truststore.TrustStoreFactory (the IAIK library is served by no
// registry): keeps the handlers by the profile type they support.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrustStoreFactory {

	private static final Map<String, AbstractTrustStoreHandler> handlers = new ConcurrentHashMap<String, AbstractTrustStoreHandler>();

	public static void addTrustStoreHandler(AbstractTrustStoreHandler handler) {
		handlers.put(handler.getSupportedType(), handler);
	}

	public static TrustStore getInstance(TrustStoreProfile profile, TransactionId transactionId)
			throws TrustStoreException {
		AbstractTrustStoreHandler handler = handlers.get(profile.getType());
		if (handler == null) {
			throw new TrustStoreException("No handler for trust store type " + profile.getType(), null,
					transactionId.getLogID());
		}
		return handler.getTrustStore(profile, transactionId);
	}
}
