/*
 * Checked error that ObjectContainer raises when parsing, creating, wiring or looking up beans
 * fails.
 */
package belnorix.exception;

public class ContainerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(Throwable cause) {
		super(cause);
	}
}
