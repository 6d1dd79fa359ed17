package de.zendalio;

import java.nio.file.Path;

/**
 * Implementations are often wrapped by ErrorReportingTranscriber, which forwards getName and
 * getModelName.
 */
public interface Transcriber {
    /**
     * Transcribes audio files from both channels into a single output file.
     *
     * @param sourceFileA      First audio file (left channel)
     * @param sourceFileB      Second audio file (right channel)
     * @param destinationFile  Output file for the transcription
     */
    void transcribe(Path sourceFileA, Path sourceFileB, Path destinationFile);

    /**
     * Gets the name of this transcriber implementation
     *
     * @return The transcriber name
     */
    String getName();

    /**
     * Gets the transcription model identifier used for this transcriber (e.g. nova-3, large-v3,
     * scribe_v1), or null if the provider has no discrete model.
     */
    default String getModelName() {
        // Kept by providers without a discrete model. Wrappers forward the delegate's value.
        return null;
    }
}
