/*
 * TslException subtype for failed setup, for example when BinaryHashCache cannot create its
 * directory.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslInitializationException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslInitializationException(String msg) {
		super(msg);
	}

	public TslInitializationException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
