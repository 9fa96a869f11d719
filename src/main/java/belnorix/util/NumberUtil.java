/*
 * Lenient number parsing: text that is null or does not parse gives null (or the default)
 * instead of an exception. Surrounding white space is ignored.
 */
package belnorix.util;

public class NumberUtil {

	public static Integer tryParseInt(Object o) {
		return tryParseInt(o, null);
	}

	public static Integer tryParseInt(Object o, Integer defaultVal) {
		if (o instanceof Integer) {
			return (Integer) o;
		}
		if (o == null) {
			return defaultVal;
		}
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultVal;
		}
	}

	public static Long tryParseLong(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public static Double tryParseDouble(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
