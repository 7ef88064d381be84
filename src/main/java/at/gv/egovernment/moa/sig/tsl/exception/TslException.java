/*
 * Checked root of the TSL exception types; every other one extends it, directly or through
 * TslProcessingException.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslException extends Exception {

	private static final long serialVersionUID = 1L;

	public TslException(String msg) {
		super(msg);
	}

	public TslException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
