package de.zendalio;

/**
 * A classified provider failure: its kind, the HTTP status (0 when there was no HTTP answer) and a
 * short detail text.
 */
public class ServiceFailure {

    private final ErrorKind kind;
    private final int statusCode;
    private final String message;

    public ServiceFailure(ErrorKind kind, int statusCode, String message) {
        this.kind = kind;
        this.statusCode = statusCode;
        this.message = message;
    }

    public ErrorKind getKind() {
        return kind;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
