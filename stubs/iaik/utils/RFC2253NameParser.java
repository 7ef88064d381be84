// Stand-in for IAIK's iaik.utils.RFC2253NameParser (the IAIK library is served by no registry).
// Keeps the attribute keywords registered by the caller for iaik.asn1.structures.Name.
package iaik.utils;

import iaik.asn1.ObjectID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RFC2253NameParser {

	private static final Map<String, String> keywords = new ConcurrentHashMap<String, String>();

	public static void register(String keyword, ObjectID oid) {
		keywords.put(keyword.toUpperCase(), oid.getID());
	}

	public static Map<String, String> getKeywords() {
		return keywords;
	}
}
