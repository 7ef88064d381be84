/*
 * TslException subtype for processing errors, such as a certificate that buildEntry or
 * getFingerPrint cannot handle.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslProcessingException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslProcessingException(String msg) {
		super(msg);
	}

	public TslProcessingException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
