/*
 * Unchecked wrapper that carries a caught exception as its cause.
 */
package de.zendalio;

public class AgiException extends RuntimeException {
    public AgiException(Throwable underlyingCause) {
        super(underlyingCause);
    }
}
