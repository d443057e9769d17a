/*
 * Checked IOException subclass with no-argument and message constructors, so callers must catch or
 * declare it.
 */
package brarolin.exception;

import java.io.IOException;

public class CommunicationException extends IOException {
	
	private static final long serialVersionUID = -7916924250407562185L;

	public CommunicationException() {
		super();
	}

	public CommunicationException(String message) {
		super(message);
	}

}
