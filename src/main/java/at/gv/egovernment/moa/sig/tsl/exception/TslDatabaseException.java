/*
 * Checked TslException subtype for database failures, taking a message and an optional cause.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslDatabaseException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslDatabaseException(String msg) {
		super(msg);
	}

	public TslDatabaseException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
