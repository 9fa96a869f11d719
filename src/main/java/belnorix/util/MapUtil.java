/*
 * Builds string maps from arrays or alternating key/value arguments and reads typed values from
 * raw maps, passing text parsing to BooleanUtil and NumberUtil. Each builder returns a new
 * HashMap, so a repeated key keeps its last value.
 */
package belnorix.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtil{

	public static Map<String, String> createStringMap(String strings[][])
	{
		Map<String,String> m = new HashMap<String, String>();

		// Each row must have at least two elements; any extra elements are ignored.
		for (int x=0; x < strings.length; x++)
			m.put(strings[x][0], strings[x][1]);

		return m;
	}

	public static Map<String, String> createStringMap(String... strings)
	{
		Map<String,String> m = new HashMap<String, String>();

		// The loop stops at length-1, so an odd trailing key is dropped: ("a","1","b") gives
		// {a=1}.
		for (int x=0; x < strings.length-1; x+=2)
			m.put(strings[x], strings[x+1]);

		return m;
	}

	public static Map<String, Object> createStringObjectMap(Object... objs)
	{
		Map<String,Object> m = new HashMap<String,Object>();

		// Keys are stored by toString, so 1 and "1" land on the same key.
		for (int x=0; x < objs.length-1; x+=2)
			m.put(objs[x].toString(), objs[x+1]);

		return m;
	}

	public static void merge(Map src, Map dst)
	{
		// Entries already in dst under the same key are overwritten; src is not changed.
		for (Object o : src.keySet())
		{
			dst.put(o, src.get(o));
		}
	}

	public static boolean boolValue(Map m, String key) {
		if (!m.containsKey(key))
			return false;

		Object o = m.get(key);
		if (o instanceof Boolean)
			return (Boolean) o;

		// Values that are not Boolean are tested through their string form, so a stored "true"
		// string goes to BooleanUtil.isTrue; a null value is false.
		return o != null && BooleanUtil.isTrue(o.toString());
	}

	public static Integer intValue(Map m, String key) {
		return intValue(m, key, null);
	}

	public static Integer intValue(Map m, String key, Integer defaultValue) {
		if (!m.containsKey(key))
			return defaultValue;

		Object o = m.get(key);
		// An Integer is returned as is; any other value goes to NumberUtil.tryParseInt with the
		// default.
		if (o instanceof Integer)
			return (Integer) o;

		return NumberUtil.tryParseInt(m.get(key), defaultValue);
	}

	/**
	 * Check if key is actually part of the map and non-null.
	 * Additionally if value is a string, it cannot be empty or blank.
	 */
	public static boolean hasProperty(Map m, String key) {
		if (m == null)
			return false;

		if (!m.containsKey(key))
			return false;

		Object o = m.get(key);
		if (o == null)
			return false;

		// Whitespace-only strings count as absent, so "  " gives false, while objects such as 0 or
		// false count as present.
		if ((o instanceof String) && (((String)o).length() == 0 || ((String)o).trim().length() == 0))
			return false;

		return true;
	}

	public static void main(String[] args) {
		String e = "someone@mail.example";

		// Prints whether the sample address matches a pattern of one @ with a dot after it and no
		// spaces.
		System.out.println("Result: " + e.matches("^[^@ ]+@[^@ ]+\\.[^@ ]+$"));
	}
}
