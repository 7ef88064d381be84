// Stand-in for IAIK's iaik.utils.Util (the IAIK library is served by no registry).
// Only toString(byte[], String): upper-case hex, the separator between the bytes.
package iaik.utils;

public class Util {

	public static String toString(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}
}
