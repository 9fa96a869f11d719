package belnorix.model.validator;

/**
 * A validation error, optionally tied to the field it concerns.
 */
public class ErrorMessage {
	protected String field;
	protected String message;

	public ErrorMessage(String message) {
		this(null, message);
	}

	public ErrorMessage(String field, String message) {
		this.field = field;
		this.message = message;
	}

	public String getField() {
		return field;
	}

	public String getMessage() {
		return message;
	}
}
