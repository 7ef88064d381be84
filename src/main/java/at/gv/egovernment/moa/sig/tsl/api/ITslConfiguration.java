/*
 * Settings read by the TSL client: service id, EU TSL URL, two SQLite database files, trust anchor
 * directories, cache and temporary directories, import threading and network timeouts.
 */
package at.gv.egovernment.moa.sig.tsl.api;

import java.net.URL;

public interface ITslConfiguration {

	String getServiceID();

	URL getEuTslUrl();

	String getPathToSQLiteDatabaseFile();

	String getPathToSecondSQLiteDatabaseFile();

	String getPathToTrustAnchorEU();

	String getPathToTrustAnchorMS();

	String getPathToTslHashCacheDirectory();

	String getPathToTslTemporaryDirectory();

	String getPathToTslCertificateCacheDirectory();

	boolean isMultiThreadedImportEnabled();

	int getNetworkConnectionTimeout();

	int getNetworkReadTimeout();

}
