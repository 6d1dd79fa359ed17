/*
 * Turns exceptions and HTTP status codes into ServiceFailure values, each holding an ErrorKind, a
 * status code and a short detail text. classify walks the cause chain and returns the first link
 * that classifyThrowable recognises. Exceptions carrying an HTTP status go through fromHttpStatus.
 * Unknown host, connect, timeout and TLS exceptions become UNREACHABLE with status 0. An empty
 * Optional leaves the error unclassified for the caller.
 */
package de.zendalio;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;

public final class ErrorMapper {

    /**
     * Pulls a three-digit status out of a ProtocolException message; for example a message
     * containing "but was '503'" gives group 1 = "503", which is parsed to 503.
     */
    private static final Pattern STATUS_CODE_PATTERN = Pattern.compile("but was '(\\d{3})");
    /**
     * Bounds the cause walk, so a cause cycle longer than a direct self-reference still ends.
     */
    private static final int MAX_CAUSE_DEPTH = 10;
    /**
     * Detail texts are cut to at most this many characters, including the ellipsis.
     */
    private static final int MAX_MESSAGE_LENGTH = 300;

    private ErrorMapper() {
        // nicht instanziierbar
    }

    /**
     * Klassifiziert eine Exception entlang ihrer Ursachenkette, wenn möglich.
     *
     * @param throwable Throwable
     * @return Ein {@link Optional} mit dem {@link ServiceFailure} oder {@link Optional#empty()},
     * wenn der Fehler nicht klassifiziert werden kann.
     */
    public static Optional<ServiceFailure> classify(Throwable throwable) {
        Throwable current = throwable;
        int depth = 0;
        // The throwable itself is depth 0, so at most ten links are examined: the throwable and
        // nine causes.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            final Optional<ServiceFailure> mapped = classifyThrowable(current);
            if (mapped.isPresent()) {
                return mapped;
            }
            final Throwable next = current.getCause();
            if (next == current) {
                // bricht bei einer auf sich selbst verweisenden Ursache ab
                break;
            }
            current = next;
            depth++;
        }
        return Optional.empty();
    }

    /**
     * Klassifiziert den HTTP Fehler.
     *
     * @param statusCode int
     * @param details    optionale Detailmeldung
     * @return Ein {@link Optional} mit dem {@link ServiceFailure} oder {@link Optional#empty()},
     * wenn {@link ErrorKind} dem Statuscode keine Art zuordnet.
     */
    public static Optional<ServiceFailure> fromHttpStatus(int statusCode, String details) {
        final ErrorKind kind = ErrorKind.fromHttpStatus(statusCode);
        // A status that ErrorKind does not map yields empty, and classify then moves on to the
        // next cause.
        if (kind == null) {
            return Optional.empty();
        }
        return Optional.of(new ServiceFailure(kind, statusCode, truncateMessage(details)));
    }

    private static Optional<ServiceFailure> classifyThrowable(Throwable throwable) {
        if (throwable instanceof TranscriptionException transcriptionException) {
            // A fatal TranscriptionException returns empty at once and skips the other checks for
            // this link, so classify goes on with its cause.
            if (transcriptionException.isFatal()) {
                return Optional.empty();
            }
            final int statusCode = transcriptionException.getStatusCode();
            // Without a positive status, the remaining instanceof checks run on the same object.
            if (statusCode > 0) {
                return fromHttpStatus(statusCode, transcriptionException.getMessage());
            }
        }
        if (throwable instanceof HttpStatusException httpStatusException) {
            return fromHttpStatus(httpStatusException.getStatusCode(), httpStatusException.getMessage());
        }
        if (throwable instanceof ProtocolException) {
            // defaultString turns a null message into an empty string; a message without the
            // pattern falls through to the checks below.
            final Matcher matcher = STATUS_CODE_PATTERN.matcher(StringUtils.defaultString(throwable.getMessage()));
            if (matcher.find()) {
                return fromHttpStatus(Integer.parseInt(matcher.group(1)), throwable.getMessage());
            }
        }
        if (throwable instanceof UnknownHostException) {
            return unreachableResult("Hostname nicht auflösbar: " + throwable.getMessage());
        }
        if (throwable instanceof ConnectException || throwable instanceof NoRouteToHostException) {
            return unreachableResult("Verbindung fehlgeschlagen: " + throwable.getMessage());
        }
        // HttpConnectTimeoutException extends HttpTimeoutException, so the last test alone would
        // also catch connect timeouts.
        if (throwable instanceof SocketTimeoutException
            || throwable instanceof HttpConnectTimeoutException
            || throwable instanceof HttpTimeoutException) {
            return unreachableResult("Zeitüberschreitung: " + throwable.getMessage());
        }
        if (throwable instanceof SSLException) {
            return unreachableResult("TLS-Fehler: " + throwable.getMessage());
        }
        return Optional.empty();
    }

    private static Optional<ServiceFailure> unreachableResult(String detail) {
        // These failures have no HTTP response, so the status is recorded as 0.
        return Optional.of(new ServiceFailure(ErrorKind.UNREACHABLE, 0, truncateMessage(detail)));
    }

    private static String truncateMessage(String message) {
        // Null becomes an empty string and surrounding whitespace is dropped before shortening;
        // for example, a 500-character message becomes its first 297 characters followed by "...".
        return StringUtils.abbreviate(StringUtils.defaultString(message).trim(), MAX_MESSAGE_LENGTH);
    }
}
