package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DatabaseServiceFactory {

	private static Map<String, IDBService> dbServices = null;
	
	/**
	 * Keeps one service per absolute file path for the life of the class. Synchronized so
	 * concurrent callers never build two for one file. A failed initialize is not cached. A kept
	 * service creates its tables again, as its file is created anew by each service initialize.
	 */
	public static synchronized IDBService buildDatabaseService(File databaseFile) throws TslDatabaseException {
		if (dbServices == null) {
			dbServices = new HashMap<String, IDBService>();
		}
    if (!dbServices.containsKey(databaseFile.getAbsolutePath())) {
			SQLiteDBService dbService = new SQLiteDBService();
			dbService.initialize(databaseFile);
			dbServices.put(databaseFile.getAbsolutePath(), dbService);
		} else {
			((SQLiteDBService) dbServices.get(databaseFile.getAbsolutePath())).initialize(databaseFile);
		}
		return dbServices.get(databaseFile.getAbsolutePath());
	}
	
}
