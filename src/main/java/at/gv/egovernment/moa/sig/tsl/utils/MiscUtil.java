/*
 * Null-or-empty string checks; a whitespace-only string such as a single space counts as
 * non-empty.
 */
package at.gv.egovernment.moa.sig.tsl.utils;

public class MiscUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

}
