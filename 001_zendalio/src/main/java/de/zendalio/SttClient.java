package de.zendalio;

public interface SttClient extends AutoCloseable {

    /**
     * Open one streaming session with {@code channels} parallel tracks. Caller
     * then drives {@link #send(int, byte[])} per-track as audio slices arrive
     * and the implementation pushes back {@link StreamingTranscript} events
     * through {@code listener}.
     */
    void start(int channels, TranscriptListener listener) throws TranscriptionException;

    /**
     * Push one audio slice for {@code channel} into the streaming pipeline.
     */
    void send(int channel, byte[] wavBytes);

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no
     * catch.
     */
    @Override
    void close();

    String getName();

    /**
     * Optional extra description. Null when an implementation has none.
     */
    default String getDetails() {
        return null;
    }
}
