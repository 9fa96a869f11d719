package belnorix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjectUtil {
	/**
	 * Reads a value by name from a BaseStringMapObject's map, a getter, or a field. A snake_case
	 * name also matches the camelCase member, so "prop_val" finds propVal or getPropVal().
	 * Returns null when nothing matches.
	 */
	public static Object getObjectValue(Object o, String name) {
		if (o instanceof belnorix.model.BaseStringMapObject b) {
			return b.getBaseStringMap().getProperty(name);
		}
		StringBuilder camel = new StringBuilder();
		boolean up = false;
		for (char c : name.toCharArray()) {
			if (c == '_') {
				up = true;
			} else {
				camel.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		String n = camel.toString();
		try {
			Method m = o.getClass().getMethod("get" + Character.toUpperCase(n.charAt(0)) + n.substring(1));
			return m.invoke(o);
		} catch (Exception ex) {
		}
		for (String fn : new String[] { name, n }) {
			try {
				Field f = o.getClass().getField(fn);
				return f.get(o);
			} catch (Exception ex) {
			}
		}
		return null;
	}
}
