/*
 * Narrows TslProcessingException, so a catch of TslProcessingException or of TslException also
 * receives it.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslVerificationException extends TslProcessingException {

	private static final long serialVersionUID = 1L;

	public TslVerificationException(String msg) {
		super(msg);
	}

	public TslVerificationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
