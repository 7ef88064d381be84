// Stand-in for IAIK's iaik.utils.RFC2253NameParserException (the IAIK library is served by no registry).
package iaik.utils;

public class RFC2253NameParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public RFC2253NameParserException(String message) {
		super(message);
	}
}
