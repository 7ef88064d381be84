/*
 * Checked TslException subtype for configuration problems, built with a message and optionally a
 * cause.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslConfigurationException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslConfigurationException(String msg) {
		super(msg);
	}

	public TslConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
