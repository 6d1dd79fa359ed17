package de.zendalio;

/**
 * Common type for the provider response classes. It declares no methods.
 */
public interface TranscriptionPayload {
    // Marker for transcription response payloads
}
