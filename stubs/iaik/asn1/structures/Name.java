// Stand-in for IAIK's iaik.asn1.structures.Name (the IAIK library is served by no registry).
// Parses an RFC 2253 name with the keywords registered in RFC2253NameParser; the JDK's
// X500Principal does the work, and getRFC2253String writes the registered attributes by keyword.
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.util.HashMap;
import java.util.Map;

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
		Map<String, String> oidMap = new HashMap<String, String>();
		for (Map.Entry<String, String> el : RFC2253NameParser.getKeywords().entrySet()) {
			oidMap.put(el.getValue(), el.getKey());
		}
		return principal.getName(X500Principal.RFC2253, oidMap);
	}
}
