package de.zendalio;

/**
 * Unchecked exception that keeps the original exception as its cause.
 */
public class StorageAccessException extends RuntimeException {

    public StorageAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
