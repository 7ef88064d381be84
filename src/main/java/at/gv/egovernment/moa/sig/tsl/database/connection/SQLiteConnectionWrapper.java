/*
 * Wraps a JDBC connection to SQLite and applies the commit policy of its MODE as soon as it is
 * constructed. Auto-commit is switched on or off once, and closeConnection commits pending work of
 * the AUTO_COMMIT_OFF modes before closing; a failed commit is rolled back.
 */
package at.gv.egovernment.moa.sig.tsl.database.connection;

import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQLite connection: AUTO_COMMIT_ON and READ_ONLY commit each statement, the two AUTO_COMMIT_OFF
 * modes keep one transaction that closeConnection commits.
 */
public class SQLiteConnectionWrapper extends SqlConnectionWrapper {

	public SQLiteConnectionWrapper(Connection conn, AbstractDBService.MODE commitMode) throws TslDatabaseException {
		super(conn, commitMode);
		// Runs in the constructor so the auto-commit setting is in place before the caller issues
		// any statement.
		startTransaction();
	}

	@Override
	protected void startTransaction() throws TslDatabaseException {
		try {
			conn_.setAutoCommit(commitMode_ == AbstractDBService.MODE.AUTO_COMMIT_ON || commitMode_ == AbstractDBService.MODE.READ_ONLY);
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not start database transaction.", e);
		}
	}

	@Override
	public void closeConnection() throws TslDatabaseException {
		try {
			closeStatements();
			// Commits only when auto-commit is off, that is for the two AUTO_COMMIT_OFF modes.
			if (!conn_.getAutoCommit()) {
				commitTransaction();
			}
			conn_.close();
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not close database connection.", e);
		}
	}

	@Override
	protected void rollbackTransaction() throws TslDatabaseException {
		try {
			conn_.rollback();
		} catch (SQLException e) {
			throw new TslDatabaseException("Can not roll back database transaction.", e);
		}
	}

	@Override
	protected void commitTransaction() throws TslDatabaseException {
		try {
			conn_.commit();
		} catch (SQLException e) {
			// If the rollback itself fails, its exception is thrown and the commit failure is
			// lost.
			rollbackTransaction();
			throw new TslDatabaseException("Can not commit database transaction.", e);
		}
	}

}
