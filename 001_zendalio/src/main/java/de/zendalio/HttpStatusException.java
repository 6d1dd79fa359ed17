package de.zendalio;

/**
 * Runtime failure carrying the HTTP status code, so callers needn't parse message text.
 */
public class HttpStatusException extends RuntimeException {

    private final int statusCode;

    /**
     * Unchecked, so it passes through methods without a throws clause.
     */
    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
