/*
 * Connects the TSL trust store to the library's trust-store handler framework. The constructor
 * keeps one database service and refuses null with a TslPKIException. createNewStore passes that
 * same service, together with the given profile, to each new TslTrustStore. A profile of any other
 * class is rejected with a TrustStoreException that carries the transaction's log ID.
 */
package at.gv.egovernment.moa.sig.tsl.pki;

import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslTrustStoreHandler extends AbstractTrustStoreHandler {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(TslTrustStoreHandler.class);

	private IDBService dbService = null;

	public TslTrustStoreHandler(IDBService dbService) throws TslPKIException {
		if (dbService == null) {
			log.error("TslTrustStoreHandler initialization FAILED! Reason: Database service is null.");
			throw new TslPKIException("Database service is null.");
		}
		this.dbService = dbService;
	}

	/**
	 * Same identifier that TslTrustStoreProfile.getType returns.
	 */
	public String getSupportedType() {
		return TslTrustStoreProfile.TRUSTSTORETYPE_IDENTIFIER;
	}

	protected TrustStore createNewStore(TrustStoreProfile trustStoreProfile, TransactionId transactionId)
			throws TrustStoreException {

		// transactionId is read only on the rejection path, so a null one fails only for a profile
		// of the wrong class.
		if (trustStoreProfile instanceof TslTrustStoreProfile)
			return new TslTrustStore(dbService, (TslTrustStoreProfile) trustStoreProfile);

		throw new TrustStoreException("TrustStorProfile is NOT of type TslTrustStoreProfile", null,
				transactionId.getLogID());
	}

}
