package de.zendalio;

import org.apache.commons.lang3.StringUtils;

/**
 * Unchecked exception that is used to represent errors that are intended to get sent back via the
 * API
 */
public class ApiException extends RuntimeException {

    /**
     * Fixed at construction; severity, infoMessage and details change through the with* methods.
     */
    private final Integer errorCode;
    private Integer severity;
    private String infoMessage;
    private String details;

    /**
     * Creates a new {@code ApiException} without a specific {@linkplain ErrorCode error
     * code}, defaulting to {@link ErrorCode#GENERAL}.
     */
    public ApiException() {
        this.errorCode = ErrorCode.GENERAL.getCode();
    }

    /** Creates a new {@code ApiException} with an accompanying message. */
    public ApiException(String message) {
        super(message);
        this.errorCode = ErrorCode.GENERAL.getCode();
    }

    /** Creates a new {@code ApiException} with an accompanying message and a root cause. */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.GENERAL.getCode();
    }

    /** Creates a new {@code ApiException} with an accompanying {@linkplain ErrorCode error code}. */
    public ApiException(ErrorCode errorCode) {
        this.errorCode = errorCode.getCode();
    }

    /** Creates a new {@code ApiException} with an accompanying numeric error code. */
    public ApiException(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * withInfo with only null arguments leaves this false.
     */
    public boolean hasErrorInfo() {
        return severity != null || infoMessage != null || details != null;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public Integer getSeverity() {
        return severity;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Sets severity back to null, clearing a level set by an earlier with* call.
     */
    public ApiException withInfo(String infoMessage, String details) {
        return setFields(null, infoMessage, details);
    }

    public ApiException withInfo(String infoMessage) {
        return setFields(null, infoMessage, null);
    }

    /** severity 1 */
    public ApiException withWarning(String infoMessage, String details) {
        return setFields(1, infoMessage, details);
    }

    public ApiException withWarning(String infoMessage) {
        return setFields(1, infoMessage, null);
    }

    /** severity 2 */
    public ApiException withError(String infoMessage, String details) {
        return setFields(2, infoMessage, details);
    }

    public ApiException withError(String infoMessage) {
        return setFields(2, infoMessage, null);
    }

    /** severity 3 */
    public ApiException withFatal(String infoMessage, String details) {
        return setFields(3, infoMessage, details);
    }

    public ApiException withFatal(String infoMessage) {
        return setFields(3, infoMessage, null);
    }

    /**
     * Overwrites all three fields on every call, so chained with* calls keep only the last;
     * returns this, e.g. throw new ApiException(code).withError("text").
     */
    private ApiException setFields(Integer severity, String infoMessage, String details) {
        this.severity = severity;
        this.infoMessage = infoMessage;
        this.details = details;
        return this;
    }

    /**
     * Returns a user-facing message for the given exception, falling back to the exception class
     * simple name when {@link Exception#getMessage()} is blank.
     */
    public static String messageOf(Exception e) {
        // A null or whitespace-only message falls back, e.g. new IllegalStateException() yields
        // "IllegalStateException".
        String msg = e.getMessage();
        return StringUtils.isNotBlank(msg) ? msg : e.getClass().getSimpleName();
    }
}
