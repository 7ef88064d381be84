/*
 * Tests TslServiceImpl initialization and the trust stores it hands out. The first test checks
 * that initialize replaces an existing database file with empty tables, creates hashcache and
 * ignores a second configuration. The second writes one certificate row through SQLiteDBService,
 * then queries it through TslTrustStore and TrustStoreFactory. Its profiles' country, status and
 * service-type filters either match that row or exclude it.
 */
package at.gv.egovernment.moa.sig.tsl.impl;

import static at.gv.egovernment.moa.sig.tsl.TslFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import at.gv.egovernment.moa.sig.tsl.config.TslConfigurationImpl;
import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.database.SQLiteDBService;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.engine.data.TspProcessingContainter;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStore;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreProfile;
import at.gv.egovernment.moa.sig.tsl.utils.TslCertificateUtils;

import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TslServiceImplTest {

	@TempDir
	Path tmp;

	/**
	 * The directory is created first because setTslWorkingDirectory rejects a missing one; the EU
	 * URL uses port 1 on the loopback address and no test here serves it.
	 */
	TslConfigurationImpl config(Path dir) throws Exception {
		Files.createDirectories(dir);
		TslConfigurationImpl config = new TslConfigurationImpl();
		config.setTslWorkingDirectory(dir.toString());
		config.setEuTslURL("http://127.0.0.1:1/eu.xml");
		return config;
	}

	@Test
	void initializeCreatesFreshDatabaseAndKeepsFirstConfiguration() throws Exception {
		// Arbitrary bytes in place of a database show that initialize starts a fresh file rather
		// than opening the old one.
		Files.write(tmp.resolve("tsl.sqlite"), "old content".getBytes());
		TslServiceImpl service = new TslServiceImpl();
		// Before initialize there is no cert store to return.
		assertThrows(TslException.class, () -> service.getCertStoreWithTSLCertificates());
		service.initialize(config(tmp));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.resolve("tsl.sqlite"))) {
			for (String table : List.of("DigitalIdContext", "OtherTSLPointer")) {
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM " + table);
				assertEquals(0, rs.getInt(1));
			}
		}
		assertTrue(Files.isDirectory(tmp.resolve("hashcache")));

		// A second initialize with another directory leaves the first configuration in place, as
		// the cert store root below still shows.
		service.initialize(config(tmp.resolve("second")));
		DefaultDirectoryCertStoreParameters params = (DefaultDirectoryCertStoreParameters) service.getCertStoreWithTSLCertificates();
		assertEquals("TSL-DefaultTSLService", params.getId());
		assertEquals(tmp + "/hashcache/", params.getRootDirectory());
	}

	@Test
	void trustStoreAnswersFromDatabaseThroughProfileFilters() throws Exception {
		TslServiceImpl service = new TslServiceImpl();
		TslConfigurationImpl config = config(tmp);
		service.initialize(config);
		Cred ca = cred("CN=CA", null, "2010-01-01T00:00:00Z", 0);
		X509Certificate listed = ca.iaik();
		List<SqlConnectionWrapper> opened = new ArrayList<SqlConnectionWrapper>();
		// Records every connection it opens so the test can later check that the trust store
		// closed each one after querying.
		SQLiteDBService db = new SQLiteDBService() {
			@Override
			public SqlConnectionWrapper connectToDatabase(MODE mode) throws TslDatabaseException {
				opened.add(super.connectToDatabase(mode));
				return opened.get(opened.size() - 1);
			}
		};
		db.initialize(new File(config.getPathToSQLiteDatabaseFile()));
		SqlConnectionWrapper connection = db.connectToDatabase(AbstractDBService.MODE.AUTO_COMMIT_ON);
		// One granted entry of service type CA_QC for the CA in territory AT, starting in 2020
		// with no end date.
		db.writeTslCertificateInformation(connection, new TspProcessingContainter(listed, TslCertificateUtils.getFingerPrint(listed), null,
				"CN=CA", "00", Date.from(Instant.parse("2020-01-01T00:00:00Z")), null, GRANTED, CA_QC, null), "AT", "http://127.0.0.1/at.xml", "TSP");
		// Closed here because opened also holds this connection and the loop below expects every
		// entry closed.
		connection.closeConnection();

		TransactionIdImpl tx = new TransactionIdImpl("test");
		// TslTrustStore is built directly on the recording database service; a profile with all
		// filters null accepts any listed entry.
		TrustStore all = new TslTrustStore(db, service.buildTrustStoreProfile(null, null, null, "all"));
		assertTrue(all.isCertificateTrusted(listed, tx).isTrusted());
		// A check at a time before the entry's start fails, so trust depends on the date given.
		assertFalse(all.isCertificateTrusted(listed, Date.from(Instant.parse("2019-01-01T00:00:00Z")), tx).isTrusted());
		assertFalse(all.isCertificateTrusted(cred("CN=Other", null, "2010-01-01T00:00:00Z", 0).iaik(), tx).isTrusted());
		for (SqlConnectionWrapper el : opened) {
			assertTrue(el.isClosed());
		}

		URI withdrawn = URI.create("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn");
		// TrustStoreFactory works only because a handler for the profile's type is registered;
		// filters matching country, status and a service-type pattern keep the entry trusted.
		assertTrue(TrustStoreFactory.getInstance(service.buildTrustStoreProfile(List.of("AT"), List.of(URI.create(GRANTED)),
				List.of(Pattern.compile(".*/CA/QC")), "matching"), tx).isCertificateTrusted(listed, tx).isTrusted());
		// Each profile needs its own id because the handler caches one store per id; a repeated id
		// would return the store built for the earlier profile and its filters.
		for (TslTrustStoreProfile profile : List.of(service.buildTrustStoreProfile(null, List.of(withdrawn), null, "status"),
				service.buildTrustStoreProfile(null, null, List.of(Pattern.compile(".*/CA/PKC")), "type"),
				service.buildTrustStoreProfile(List.of("DE"), null, null, "country"))) {
			assertFalse(TrustStoreFactory.getInstance(profile, tx).isCertificateTrusted(listed, tx).isTrusted(), profile.getId());
		}
		// An unknown status URI and an empty profile id are both refused when the profile is
		// built.
		assertThrows(TslPKIException.class, () -> service.buildTrustStoreProfile(null, List.of(URI.create("urn:unknown")), null, "x"));
		assertThrows(TslPKIException.class, () -> service.buildTrustStoreProfile(null, null, null, ""));
	}

}
