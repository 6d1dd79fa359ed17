package de.zendalio;

/**
 * Checked failure of an AI provider call (chat, transcription, model listing). Carries the HTTP
 * status when the provider answered with one, and whether the failure is fatal, i.e. a rejection
 * of the request itself (such as a content filter) rather than of the provider access.
 */
public class TranscriptionException extends Exception {

    /** 0 when no HTTP status is known. */
    private final int statusCode;
    private final boolean fatal;

    public TranscriptionException(String message) {
        this(message, 0, false, null);
    }

    public TranscriptionException(String message, Throwable cause) {
        this(message, 0, false, cause);
    }

    public TranscriptionException(String message, int statusCode) {
        this(message, statusCode, false, null);
    }

    public TranscriptionException(String message, int statusCode, boolean fatal) {
        this(message, statusCode, fatal, null);
    }

    public TranscriptionException(String message, int statusCode, Throwable cause) {
        this(message, statusCode, false, cause);
    }

    private TranscriptionException(String message, int statusCode, boolean fatal, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.fatal = fatal;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * ErrorMapper does not classify a fatal exception as a provider failure, so it raises no
     * provider alert.
     */
    public boolean isFatal() {
        return fatal;
    }
}
