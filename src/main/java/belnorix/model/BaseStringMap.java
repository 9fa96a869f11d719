/*
 * An ordered map of string values, the record form the SqlConnection helpers read and write.
 * Typed setters store the value's string form, and typed getters parse it back, giving null
 * where the key is missing or the text does not parse.
 */
package belnorix.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

public class BaseStringMap {
	protected Map<String, String> map = new LinkedHashMap<>();

	public Map<String, String> getMap() {
		return map;
	}

	public Set<String> getKeys() {
		return map.keySet();
	}

	public String getProperty(String key) {
		return map.get(key);
	}

	public void setProperty(String key, String value) {
		map.put(key, value);
	}

	public void setProperty(String key, Object value) {
		map.put(key, value == null ? null : value.toString());
	}

	public Integer getPropertyInt(String key) {
		return NumberUtil.tryParseInt(map.get(key));
	}

	/**
	 * Null when the key is missing; otherwise "true" in any case or "1" give true.
	 */
	public Boolean getPropertyBool(String key) {
		String v = map.get(key);
		if (v == null) {
			return null;
		}
		return BooleanUtil.isTrue(v);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
