/*
 * Checked exception built from either a message or a wrapped cause.
 */
package belnorix.exception;

public class UnsupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedException(String message) {
		super(message);
	}

	public UnsupportedException(Throwable cause) {
		super(cause);
	}
}
