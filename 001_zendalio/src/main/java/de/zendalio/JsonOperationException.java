/*
 * Checked exception that JsonUtils throws in place of Jackson processing errors, carrying the
 * Jackson error as its cause.
 */
package de.zendalio;

public class JsonOperationException extends Exception {
	public JsonOperationException() {
		super();
	}

	public JsonOperationException(String message) {
		super(message);
	}

	public JsonOperationException(Throwable cause) {
		super(cause);
	}

	public JsonOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
