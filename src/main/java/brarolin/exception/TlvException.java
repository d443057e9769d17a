/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package brarolin.exception;

public class TlvException extends RuntimeException {

	private static final long serialVersionUID = -970100072282593424L;

	public TlvException(String message) {
		super(message);
	}
}
