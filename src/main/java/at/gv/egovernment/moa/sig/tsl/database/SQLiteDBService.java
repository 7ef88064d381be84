/*
 * Stores TSL trust service entries in an SQLite file. initialize points the service at the file
 * and rebuilds the tables, connectToDatabase opens a fresh JDBC connection per call whose
 * read-only flag and transaction mode follow the requested MODE, and
 * writeTslCertificateInformation inserts one row over a connection the caller owns and must close.
 * cleanUPCertificatesWhichNotOnTSLAnyMore opens and closes its own auto-commit connection. Busy or
 * locked errors are answered by a short wait and a true result from executeUpdateError.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.database.connection.SQLiteConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext.COLS;
import at.gv.egovernment.moa.sig.tsl.engine.data.TspProcessingContainter;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.utils.TspServiceParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.etsi.uri._02231.v2_.ExtensionsListType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteErrorCode;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

/**
 * SQLite database of the TSL client. Dates are stored as epoch milliseconds.
 */
public class SQLiteDBService extends AbstractDBService implements IDBService {

	private static final Logger log = LoggerFactory.getLogger(SQLiteDBService.class);

	/**
	 * Milliseconds the SQLite driver keeps retrying internally on a locked database before it
	 * reports SQLITE_BUSY.
	 */
	private static final int BUSY_TIMEOUT = 30000;
	/**
	 * Milliseconds executeUpdateError sleeps before it reports a busy or locked error as
	 * retryable.
	 */
	private static final long RETRY_DELAY = 100;

	/**
	 * Every call drops and recreates the tables, so an initialize always starts from an empty
	 * database; dropping comes first so createTables never meets existing tables.
	 */
	@Override
	public void initialize(File databaseFile) throws TslDatabaseException {
		initialize("jdbc:sqlite:" + databaseFile.getAbsolutePath());
		SqlConnectionWrapper connection = connectToDatabase(MODE.AUTO_COMMIT_ON);
		try {
			Statement statement = connection.createStatement();
			dropTables(statement);
			createTables(statement);
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not create database tables.", e);
		} finally {
			connection.closeConnection();
		}
	}

	@Override
	protected Properties getConnectionProperties() {
		SQLiteConfig config = new SQLiteConfig();
		config.setBusyTimeout(BUSY_TIMEOUT);
		return config.toProperties();
	}

	/**
	 * Returns true only for SQLITE_BUSY or SQLITE_LOCKED, and only after sleeping RETRY_DELAY; any
	 * other error code returns false at once without waiting.
	 */
	@Override
	protected boolean executeUpdateError(SQLException e, int errorCount) throws TslDatabaseException {
		if (e.getErrorCode() != SQLiteErrorCode.SQLITE_BUSY.code && e.getErrorCode() != SQLiteErrorCode.SQLITE_LOCKED.code) {
			return false;
		}
		log.debug("Database is busy or locked. Retry ...");
		try {
			Thread.sleep(RETRY_DELAY);
		} catch (InterruptedException e1) {
			// Restores the interrupt flag before failing, so code further up still sees that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new TslDatabaseException("Interrupted while waiting for the database.", e1);
		}
		return true;
	}

	/**
	 * Starts from getConnectionProperties so every connection carries the busy timeout, then adds
	 * per-mode settings; each call opens a new connection that the caller must close with
	 * closeConnection.
	 */
	@Override
	public SqlConnectionWrapper connectToDatabase(MODE mode) throws TslDatabaseException {
		SQLiteConfig config = new SQLiteConfig(getConnectionProperties());
		config.setReadOnly(mode == MODE.READ_ONLY);
		// IMMEDIATE makes SQLite take the write lock when the transaction begins, so two writers
		// wait on each other at the start instead of failing later on the first write.
		if (mode == MODE.IMMEDIATE_AUTO_COMMIT_OFF) {
			config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
		}
		try {
			return new SQLiteConnectionWrapper(DriverManager.getConnection(connectionURL, config.toProperties()), mode);
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not connect to database: " + connectionURL, e);
		}
	}

	@Override
	public void writeTslCertificateInformation(SqlConnectionWrapper connection, TspProcessingContainter entry,
			String countryCode, String tslURL, String tspName) throws TslProcessingException, TslDatabaseException {
		// Serialized before the statement is prepared, so a marshalling failure raises
		// TslProcessingException without touching the database.
		byte[] extensions = marshal(entry.getExtensions());
		try {
			PreparedStatement prep = connection.prepareStatement(DigitalIdContext.INSERT);
			prep.setString(index(COLS.territory), countryCode);
			prep.setString(index(COLS.tslURL), tslURL);
			prep.setString(index(COLS.tsp), tspName);
			setDate(prep, COLS.startDate, entry.getStartDate());
			setDate(prep, COLS.endDate, entry.getEndDate());
			prep.setString(index(COLS.status), entry.getStatus());
			prep.setString(index(COLS.sType), entry.getServiceType());
			prep.setBytes(index(COLS.sExt), extensions);
			// The entry type is always X509Certificate here, whatever the container holds.
			prep.setString(index(COLS.entryType), TslConstants.SERVICEDIGITALIDTYPES.X509Certificate.name());
			prep.setString(index(COLS.hash), entry.getCertHash());
			prep.setString(index(COLS.ski), entry.getCertSKI());
			prep.setString(index(COLS.subDN), entry.getCertSubDN());
			prep.setString(index(COLS.subDNnormHash), entry.getCertSubDNHash());
			setDate(prep, COLS.notBefore, entry.getCertificate().getNotBefore());
			setDate(prep, COLS.notAfter, entry.getCertificate().getNotAfter());
			prep.executeUpdate();
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not write TSL certificate information.", e);
		}
	}

	@Override
	public void cleanUPCertificatesWhichNotOnTSLAnyMore() throws TslDatabaseException {
		SqlConnectionWrapper connection = connectToDatabase(MODE.AUTO_COMMIT_ON);
		try {
			int deleted = executeUpdate(connection.createStatement(), DigitalIdContext.CLEAN_UP_NOT_ON_TSL);
			log.debug(deleted + " certificate entries removed, which are not on a TSL any more.");
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not clean up database.", e);
		} finally {
			connection.closeConnection();
		}
	}

	/**
	 * INSERT parameters follow DigitalIdContext.TABLE_COLS, which lists the columns in COLS order.
	 */
	private static int index(COLS col) {
		// Maps a column to its 1-based JDBC parameter, e.g. the COLS constant with ordinal 0 binds
		// parameter 1.
		return col.ordinal() + 1;
	}

	private static void setDate(PreparedStatement prep, COLS col, Date date) throws SQLException {
		// A missing date is stored as SQL NULL; otherwise the Date is rebuilt from its epoch
		// milliseconds.
		if (date == null) {
			prep.setNull(index(col), Types.BIGINT);
		} else {
			prep.setDate(index(col), new java.sql.Date(date.getTime()));
		}
	}

	private static byte[] marshal(ExtensionsListType extensions) throws TslProcessingException {
		// No extensions give a null array, so the sExt column is written as NULL and read back as
		// null by TslEngine.unmarshalExtensions.
		if (extensions == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// ExtensionsListType is a type without its own root element, so it is wrapped in a
			// JAXBElement named ServiceInformationExtensions in the TSL namespace for the
			// marshaller to write a root.
			TspServiceParserUtils.getJAXBContext().createMarshaller().marshal(new JAXBElement<ExtensionsListType>(
					new QName("http://uri.etsi.org/02231/v2#", "ServiceInformationExtensions"), ExtensionsListType.class, extensions), out);
			return out.toByteArray();
		} catch (JAXBException e) {
			throw new TslProcessingException("Can not serialize service extensions.", e);
		}
	}

}
