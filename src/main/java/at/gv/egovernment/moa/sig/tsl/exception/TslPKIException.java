/*
 * TslException subtype for PKI-related errors, taking a message and an optional cause.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslPKIException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslPKIException(String msg) {
		super(msg);
	}

	public TslPKIException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
