/*
 * Base for the TSL database services. Subclasses supply the connection properties, file-based
 * initialization and a policy for failed updates, while this class drops and creates the
 * DigitalIdContext and OtherTSLPointer tables and runs each update statement through a retry loop
 * driven by that policy.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class with basic database functionalities
 */
public abstract class AbstractDBService {
  
  private static final Logger log = LoggerFactory.getLogger(AbstractDBService.class);
  
  public enum MODE {
    AUTO_COMMIT_ON,
    AUTO_COMMIT_OFF,
    IMMEDIATE_AUTO_COMMIT_OFF,    
    READ_ONLY
  }
  
  protected String connectionURL = null;
    
  public void initialize(final String connectionURL) {
    this.connectionURL = connectionURL;
  }
  
  public abstract void initialize(File databaseFile) throws TslDatabaseException;
  
  protected abstract Properties getConnectionProperties();

  /**
   * Decides on a failed update: returning true retries the statement, and returning false or
   * throwing ends executeUpdate with a TslDatabaseException.
   */
  protected abstract boolean executeUpdateError(SQLException e, int errorCount) throws TslDatabaseException;

  protected void dropTables(Statement stat) throws TslDatabaseException {
    executeUpdate(stat, "DROP TABLE IF EXISTS DigitalIdContext");
    executeUpdate(stat, "DROP TABLE IF EXISTS OtherTSLPointer;");    
  }
  
  protected void createTables(Statement stat) throws TslDatabaseException {
    executeUpdate(stat, DigitalIdContext.CREATE);
    executeUpdate(stat, OtherTSLPointer.CREATE);    
  }
  
  /**
   * i only changes when a statement succeeds, so the loop ends either by success, returning the
   * driver's update count, or by an exception. How many retries a failing statement gets is
   * therefore up to executeUpdateError, which receives 10 as its count each time.
   */
  public int executeUpdate(Statement statement, final String sql) throws TslDatabaseException {
    int i = 10;
    int rc = -1;
    do {
      try {
        rc = statement.executeUpdate(sql);
        i = 0;
      } catch (final SQLException e) {
        try {
          // retry as long as the error handler allows it
          if (!executeUpdateError(e, i)) 
            throw new TslDatabaseException("Can not execute SQL statement.", e);
        } catch (TslDatabaseException e1) {
          // Logs the failing SQL with the message before rethrowing to the caller.
          log.warn("\n" + sql +"\n" + e1.getMessage());
          throw e1;
        }
      }
    } while (i > 0);
    return rc;
  }
  
}
