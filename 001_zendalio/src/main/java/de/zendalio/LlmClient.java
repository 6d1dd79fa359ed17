package de.zendalio;

import java.util.List;

/**
 * LLM provider boundary for the completion backend: sends a serialized chat request and returns the
 * raw response body, and lists the provider's model ids. The URL, API key and headers are the
 * provider's own concern.
 */
public interface LlmClient {

    /**
     * Returns the raw response body, which is read by the ResponseParser of the same provider
     * type.
     */
    String chat(String requestBody) throws TranscriptionException;

    List<String> listModels() throws TranscriptionException;
}
