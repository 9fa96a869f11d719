/*
 * Jackson-based helpers that turn JSON text or objects into strings or a flat map. Each call
 * builds its own ObjectMapper and reports failure through a null or empty result instead of an
 * exception.
 */
package belnorix.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtil {



	/**
	 * Get JSON with indent
	 */
	public static String beautifyJson(String jsonString){

		ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

		JsonNode n = null;
		try {

			// Parsing into a tree and writing it back with INDENT_OUTPUT reformats the text;
			// invalid JSON returns null.
			n = mapper.readTree(jsonString);
			jsonString = mapper.writeValueAsString(n);

		} catch (Exception ex){
			return null;
		}

		return jsonString;
	}

	public static String toJson(Object obj){
		ObjectMapper mapper = new ObjectMapper();
		try{
			return mapper.writeValueAsString(obj);
		}
		catch (Exception ex){
			return null;
		}
	}

	/**
	 * Convert a JSON-representation to a Java HashMap of strings.
	 * Subnodes or arrays are not supported.
	 */
	public static Map<String, String> toMap(String jsonString){
		ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

		JsonNode n = null;

		Map<String, String> r = new HashMap<String, String>();

		try {
			// Only the top-level field names of an object are read, and for a nested object or
			// array asText gives an empty string. A parse error leaves the map empty.
			n = mapper.readTree(jsonString);

			Iterator<String> fnames = n.fieldNames();
			while (fnames.hasNext()){
				String fname = fnames.next();
				// todo: deal with arrays?
				String v = n.get(fname).asText();
				r.put(fname, v);
			}

		} catch (Exception ex){
		}

		return r;

	}


}
