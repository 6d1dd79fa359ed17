package de.zendalio;

/**
 * Turns a provider's transcription payload into the module's provider-neutral BaseTranscription.
 */
public interface Converter<T> {

    /**
     * @param payload the provider response
     * @param time    timestamp stored as BaseTranscription.time
     */
    BaseTranscription convert(T payload, long time);
}
