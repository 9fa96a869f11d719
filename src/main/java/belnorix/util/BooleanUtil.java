package belnorix.util;

public class BooleanUtil {
	/**
	 * "true" in any case, or "1", counts as true; anything else, null included, as false.
	 */
	public static boolean isTrue(String s) {
		if (s == null) {
			return false;
		}
		s = s.trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}
}
