/*
 * A named message with optional properties, posted on the MessageBus.
 */
package belnorix.event;

import java.util.HashMap;
import java.util.Map;

public class EventMessage {
	protected String message;
	protected Map<String, Object> props = new HashMap<>();

	public EventMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setProp(String key, Object value) {
		props.put(key, value);
	}
}
