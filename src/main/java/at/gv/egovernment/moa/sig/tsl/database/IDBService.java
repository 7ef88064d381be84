/*
 * Database operations the TSL engine uses: open a connection in a given commit mode, insert one
 * trust service certificate entry over a connection the caller owns, and run the clean-up of
 * certificate entries.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.engine.data.TspProcessingContainter;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;

public interface IDBService {

	SqlConnectionWrapper connectToDatabase(AbstractDBService.MODE mode) throws TslDatabaseException;

	void writeTslCertificateInformation(SqlConnectionWrapper connection, TspProcessingContainter entry,
			String countryCode, String tslURL, String tspName) throws TslProcessingException, TslDatabaseException;

	void cleanUPCertificatesWhichNotOnTSLAnyMore() throws TslDatabaseException;

}
