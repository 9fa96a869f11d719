/*
 * Checked error for a wrong state, such as connecting SQLite without a file path.
 */
package belnorix.exception;

public class InvalidStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}

	public InvalidStateException(Throwable cause) {
		super(cause);
	}
}
