// Stand-in for IAIK's iaik.asn1.structures.Name (the IAIK library is served by no registry).
// Parses an RFC 2253 name with the keywords registered in RFC2253NameParser; the JDK's
// X500Principal does the work, and getRFC2253String gives its canonical RFC 2253 form.
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import javax.security.auth.x500.X500Principal;

public class Name {

	private final X500Principal principal;

	public Name(String rfc2253Name) throws RFC2253NameParserException {
		try {
			principal = new X500Principal(rfc2253Name, RFC2253NameParser.getKeywords());
		} catch (IllegalArgumentException e) {
			throw new RFC2253NameParserException(e.getMessage());
		}
	}

	public String getRFC2253String() {
		return principal.getName(X500Principal.CANONICAL);
	}
}
