package de.zendalio;

/**
 * Class of a failed provider call, as reported to the administrators (see FailureNotification).
 */
public enum ErrorKind {
    /** The provider rejected the credential (HTTP 401). */
    AUTHENTICATION,
    /** The credential lacks the rights for the call (HTTP 403). */
    PERMISSION,
    /** Credit or payment required (HTTP 402). */
    PAYMENT,
    /** Usage limit reached (HTTP 429). */
    RATE_LIMIT,
    /** The provider has a disturbance (HTTP 502, 503, 504). */
    SERVICE_UNAVAILABLE,
    /** No HTTP answer: DNS, connection, timeout or TLS failure. */
    UNREACHABLE;

    /**
     * The kind for an HTTP status, or null when the status says nothing about the provider access
     * (e.g. 400 or 404, which point at the request).
     */
    public static ErrorKind fromHttpStatus(int statusCode) {
        return switch (statusCode) {
            case 401 -> AUTHENTICATION;
            case 402 -> PAYMENT;
            case 403 -> PERMISSION;
            case 429 -> RATE_LIMIT;
            case 502, 503, 504 -> SERVICE_UNAVAILABLE;
            default -> null;
        };
    }

    /**
     * Whether a failure of this kind is worth an administrator notification. Every kind is: each
     * needs an action at the provider or on this system, or at least tells why results are missing.
     */
    public boolean isAlertable() {
        return true;
    }
}
