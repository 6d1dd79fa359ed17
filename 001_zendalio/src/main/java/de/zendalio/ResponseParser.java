/*
 * Turns a provider's raw response body into an optional ToolCallBatch.
 */
package de.zendalio;

import java.util.Optional;

public interface ResponseParser {
    Optional<ToolCallBatch> parse(String response) throws TranscriptionException;
}
