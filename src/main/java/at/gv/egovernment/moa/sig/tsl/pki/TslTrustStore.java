/*
 * Decides whether a certificate is trusted by looking up its fingerprint in a database of
 * trust-list entries and filtering the first matching row against a profile. isCertificateTrusted
 * opens a read-only connection and binds the fingerprint and two dates into a prepared query. It
 * then runs checkStatus, checkStatusType and checkCountryCode in that order and stops at the first
 * that fails. A missing row, a failed check or a caught database error gives a false result rather
 * than an exception. The store is read-only: listing, adding and removing certificates are all
 * refused.
 */
package at.gv.egovernment.moa.sig.tsl.pki;

import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;
import at.gv.egovernment.moa.sig.tsl.utils.TslCertificateUtils;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TslTrustStore implements TrustStore {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(TslTrustStore.class);

	/**
	 * Filter settings read by the three check methods; the field is final and set only by the
	 * constructor.
	 */
	private final TslTrustStoreProfile trustStoreProfile;

	/**
	 * Source of connections; each call of isCertificateTrusted opens its own read-only connection
	 * and closes it in the finally block.
	 */
	IDBService dbService = null;

	public TslTrustStore(IDBService dbService, TslTrustStoreProfile trustStoreProfile) {
		this.trustStoreProfile = trustStoreProfile;
		this.dbService = dbService;
	}

	@Override
	public TrustStoreResult isCertificateTrusted(X509Certificate certificate,
			TransactionId transactionId) {
		// Passes a null date, which the full overload replaces with the current time.
		return isCertificateTrusted(certificate, null, transactionId);
	}

	/**
	 * Both certificate and transactionId must be non-null, because their members are read in log
	 * calls before the try block. Only TslProcessingException, SQLException and
	 * TslDatabaseException become a false result; any other exception propagates, though the
	 * finally block still closes whatever was opened.
	 */
	@Override
	public TrustStoreResult isCertificateTrusted(X509Certificate certificate, Date checkAtDate,
			TransactionId transactionId) {

		if (checkAtDate == null) {
			log.info("TransId: {} | Certificate 'CheckAtDate' is null --> use CurrentDate",
					transactionId.getLogID());
			checkAtDate = new Date();
		}

		log.debug("TransId: {} | Evaluate trust for certificate: {} at date: {}", transactionId.getLogID(),
				certificate.getSubjectDN().getName(), checkAtDate);

		ResultSet dbResult = null;
		SqlConnectionWrapper connection = null;
		try {

			// The fingerprint is the lookup key; if computing it throws TslProcessingException,
			// the catch returns false before any connection is opened.
			String certFingerPrint = TslCertificateUtils.getFingerPrint(certificate);

			connection = dbService.connectToDatabase(AbstractDBService.MODE.READ_ONLY);

			PreparedStatement prep = connection.prepareStatement(DigitalIdContext.EVALUATE_CERT);
			// Set parameters
			prep.setString(DigitalIdContext.EVALUATE_CERT_PARAM_FINGERPRINT, certFingerPrint);
			// The check date, and the current time in place of a missing end date. Both are
			// bound with setDate as SQL DATE values.
			prep.setDate(DigitalIdContext.EVALUATE_CERT_PARAM_CHECKAT, new java.sql.Date(checkAtDate.getTime()));
			prep.setDate(DigitalIdContext.EVALUATE_CERT_PARAM_NOW, new java.sql.Date(new Date().getTime()));

			// Execute query
			dbResult = prep.executeQuery();

			// if the passed certificate is on the TSL
			if (dbResult.next()) {

				// Only the first returned row is examined. The && chain short-circuits: if the
				// status is rejected, the service type and country are neither checked nor logged.
				boolean isCertificateTrusted =

						checkStatus(dbResult.getString(DigitalIdContext.COLS.status.name()), transactionId)

						&& checkStatusType(dbResult.getString(DigitalIdContext.COLS.sType.name()), transactionId)

						&& checkCountryCode(dbResult.getString(DigitalIdContext.COLS.territory.name()),
								transactionId);

				if (isCertificateTrusted) {

					// A positive result carries the row's service type as additional information,
					// but only when that column is non-empty.
					@SuppressWarnings("deprecation")
					TrustStoreResultImpl trustStoreResult = new TrustStoreResultImpl(isCertificateTrusted);

					// add service type
					if (MiscUtil.isNotEmpty(dbResult.getString(DigitalIdContext.COLS.sType.name())))
						trustStoreResult.addAdditionalInformation(dbResult.getString(DigitalIdContext.COLS.sType.name()));

					return trustStoreResult;

				} else {
					// status matches got not successful, we stop because status matching is not
					// optional
					log.debug("TransId: {} | Result 'FALSE' for certificate: {} Fingerprint: {} at date: {}",
							transactionId.getLogID(), certificate.getSubjectDN().getName(),
							certFingerPrint, checkAtDate);
					// The negative result carries no additional information; the reason is visible
					// only in the debug logs of the check methods.
					return new TrustStoreResultImpl(false);
				}

			}

			// certificate not found on TSL --> return false
			log.debug("TransId: {} | Result 'FALSE' for certificate: {} Fingerprint: {} at date: {}",
					transactionId.getLogID(), certificate.getSubjectDN().getName(), certFingerPrint,
					checkAtDate);
			// Reached when the query returns no row for this fingerprint.
			return new TrustStoreResultImpl(false);

		} catch (TslProcessingException | SQLException | TslDatabaseException e) {
			log.error("TransId: {} | Certificate trust evaluation has an internal errror.", transactionId.getLogID(),
					e);
			return new TrustStoreResultImpl(false);

		} finally {
			// The result set and the connection with its statements are closed on every path. A
			// failure to close is only logged.
			if (dbResult != null)
				try {
					dbResult.close();
				} catch (SQLException e) {
					log.error("Close database connection FAILED.", e);
				}
			if (connection != null)
				try {
					connection.closeConnection();
				} catch (TslDatabaseException e) {
					log.error("Close database connection FAILED.", e);
				}
		}

	}

	/**
	 * Listing is unsupported; an empty set is returned instead of throwing TrustStoreException.
	 */
	public Set getTrustedCertificates(TransactionId transactionId) throws TrustStoreException {
		log.warn("Returning trusted certificates is not supported by this truststore.");
		return Collections.EMPTY_SET;
	}

	/**
	 * Returns false and changes nothing; store content comes only from the database.
	 */
	public boolean addCertificate(X509Certificate certificate, TransactionId transactionId)
			throws TrustStoreException {
		// --> Data is taken from local data base and is already trusted
		log.warn("Adding certificates to TSL truststore is not supported.");
		return false;
	}

	/**
	 * Returns false and changes nothing, like addCertificate.
	 */
	public boolean removeCertificate(X509Certificate certificate, TransactionId transactionId)
			throws TrustStoreException {
		// --> Data is taken from local data base and is already trusted
		log.warn("Remove certificates to TSL truststore is not supported.");
		return false;
	}

	public String getType() {
		return TslTrustStoreProfile.TRUSTSTORETYPE_IDENTIFIER;
	}

	/**
	 * A null or empty country list accepts every row, even one with no territory. Otherwise the
	 * territory must be non-empty and exactly equal to one configured code via List.contains,
	 * which is case-sensitive: "AT" passes for ["AT", "DE"], but "at" does not.
	 */
	private boolean checkCountryCode(String countryCode, TransactionId transactionId) {
		if (trustStoreProfile.getCountryCodes() == null || trustStoreProfile.getCountryCodes().isEmpty()) {
			log.debug("No TSP CountryCodes set --> Allow all countries");
		} else {

			if (MiscUtil.isEmpty(countryCode)) {
				log.debug("TransId: {} | TSP countryCode from TSL is empty.", transactionId.getLogID());
				return false;

			} else {

				if (!trustStoreProfile.getCountryCodes().contains(countryCode)) {
					log.debug("TransId: {} | TSP CountryCode: {} is not allowed by TrustProfile configuration",
							transactionId.getLogID(), countryCode);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null or empty allowed list accepts any status, even an empty one. Otherwise the column
	 * text is parsed as a URI and compared by URI equality with the allowed entries. Text with
	 * invalid URI syntax is logged as a warning and rejected.
	 */
	private boolean checkStatus(String tspStatus, TransactionId transactionId) {

		try {

			if (trustStoreProfile.getAllowedTSPStatus() == null || trustStoreProfile.getAllowedTSPStatus().isEmpty()) {
				log.debug("No TSP status set --> Allow all possible status URIs");
				return true;

			} else if (MiscUtil.isEmpty(tspStatus)) {
				log.debug("TransId: {} | TSP status information from TSL is empty.", transactionId.getLogID());
				return false;

			} else if (trustStoreProfile.getAllowedTSPStatus().contains(new URI(tspStatus))) {
				return true;

			} else {
				log.debug("TransId: " + transactionId.getLogID() + " | TSP status:" + tspStatus
						+ " is not allowed by TrustProfile configuration");
				return false;
			}

		} catch (URISyntaxException e) {
			log.warn(
					"TransId: " + transactionId.getLogID() + " | TSP status:" + tspStatus + " is not a valid URI");
			return false;
		}

	}

	/**
	 * Only a null pattern list skips the check; an empty list rejects every non-empty type,
	 * because the loop finds no match. Each pattern must match the whole string (Matcher.matches):
	 * ".*QC" accepts "CA/QC", while "QC" alone does not. The first matching pattern ends the loop.
	 */
	private boolean checkStatusType(String tspStatusType, TransactionId transactionId) {
		if (trustStoreProfile.getAllowedTSPServiceTypes() == null) {
			log.debug("No TSP status-type set --> Allow all possible status URIs");
			return true;

		} else if (MiscUtil.isEmpty(tspStatusType)) {
			log.debug(
					"TransId: " + transactionId.getLogID() + " | TSP status-type information from TSL is empty.");
			return false;

		} else {

			List<Pattern> patterns = trustStoreProfile.getAllowedTSPServiceTypes();
			for (Pattern pattern : patterns) {
				Matcher matcher = pattern.matcher(tspStatusType);
				if (matcher.matches()) {
					log.debug("TransId: " + transactionId.getLogID() + " | TSP status-type:" + tspStatusType
							+ " matches TrustProfile configuration");

					return true;
				} else {
					log.trace("TransId: " + transactionId.getLogID() + " | TSP status-type:" + tspStatusType
							+ " does NOT match TrustProfile configuration pattern:" + pattern.pattern());
				}
			}
			log.debug("TransId: " + transactionId.getLogID() + " | TSP status-type:" + tspStatusType
					+ " is not allowed by TrustProfile configuration");
			return false;
		}
	}
}
